package punchy.client.render;

import java.util.List;

import com.google.gson.JsonElement;

import net.minecraft.world.item.ItemStack;

import punchy.client.renderer.layer.VanillaFirstPersonItemLayer;
import punchy.config.PunchyTuningConfig;

/**
 * Placement of held items per arm, from {@code tuning/held_items.json}: a specific item's profile,
 * else its tool kind's, else the global one. Offsets and pivots are in blocks, rotations in
 * degrees, scale 1 means none.
 */
public final class ToolTuning {

    private ToolTuning() {}

    /** How the held item swings. */
    public enum PhysicsMode {
        /** Rigidly held. */
        NONE,
        /** Hangs from its pivot and swings with the hand's motion (lanterns, chains). */
        PENDULUM
    }

    /** Limits of the pendulum swing; null fields are unset. */
    public static final class PhysicsSettings {
        /** Swing in hand axes (null counts as true); false swings in the item's own axes. */
        public Boolean handSpace;
        /** Largest swing angle in degrees, in any direction. */
        public Float limitDeg;
        /** Largest upward and downward swing in degrees, over limitDeg. */
        public Float limitDegUp;
        public Float limitDegDown;

        /**
         * A field-by-field copy. Boolean and Float are immutable, so the copy can be changed
         * without touching the original.
         */
        public PhysicsSettings copy() {
            PhysicsSettings copy = new PhysicsSettings();
            copy.handSpace = handSpace;
            copy.limitDeg = limitDeg;
            copy.limitDegUp = limitDegUp;
            copy.limitDegDown = limitDegDown;
            return copy;
        }
    }

    /**
     * One arm's placement; public and mutable, read directly by the renderers.
     */
    public static final class Profile {
        public float scale;
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;
        public float pivotX;
        public float pivotY;
        public float pivotZ;
        public PhysicsMode physicsMode;
        public PhysicsSettings physicsSettings;
        public boolean disableSprintLateralTilt;
        public boolean keepArmTuning;
        public boolean keepTriggerArmTuning;

        /** Used by Gson: keys absent from the data keep scale 1, zero offsets and no physics. */
        private Profile() {
            // physicsSettings stays null and the three flags stay false unless the data sets them.
            this(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, PhysicsMode.NONE);
        }

        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ,
                       float pivotX, float pivotY, float pivotZ, PhysicsMode physicsMode) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
            this.pivotX = pivotX;
            this.pivotY = pivotY;
            this.pivotZ = pivotZ;
            this.physicsMode = physicsMode;
        }
    }

    /** The kind's profile, else the global one; a neutral profile when the data has neither. */
    public static Profile get(VanillaFirstPersonItemLayer.ToolKind kind, boolean isLeft) {
        // No item lookup here, so a specific item's profile is never returned.
        return orNeutral(PunchyTuningConfig.heldItems().kind(kind, isLeft));
    }

    /** The specific item's profile, else the kind's, else the global one (else a neutral one). */
    public static Profile resolveProfile(ItemStack stack, VanillaFirstPersonItemLayer.ToolKind kind, boolean isLeft) {
        return orNeutral(PunchyTuningConfig.heldItems().resolve(stack, kind, isLeft));
    }

    /** Particle effect ids the specific item emits while held; empty when it lists none. */
    public static List<String> getParticleEmitters(ItemStack stack) {
        PunchyTuningConfig.Entry<Profile> entry = PunchyTuningConfig.heldItems().item(stack);
        // The empty answer is an immutable List.of(); callers must not add to it.
        return entry != null && entry.particles != null ? entry.particles : List.of();
    }

    /** The specific item's bone-physics block, in the item definitions' shape; null when none. */
    public static JsonElement getSpecificBonePhysics(ItemStack stack) {
        PunchyTuningConfig.Entry<Profile> entry = PunchyTuningConfig.heldItems().item(stack);
        // Returns the entry's JSON element itself, so changes to it would show in the config data.
        return entry != null ? entry.bonePhysics : null;
    }

    // The item renderer reads the profile's fields unguarded (physics mode), so an untuned item
    // gets the identity placement rather than null.
    private static Profile orNeutral(Profile profile) {
        // A new neutral profile on every call, so a caller changing it affects no other.
        return profile != null ? profile : new Profile();
    }
}
