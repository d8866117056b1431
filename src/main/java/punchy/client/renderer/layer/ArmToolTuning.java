package punchy.client.renderer.layer;

import net.minecraft.world.item.ItemStack;

import punchy.config.PunchyTuningConfig;

/**
 * Placement of the first-person arm per held item, from {@code tuning/arms.json}: a specific
 * item's profile, else its tool kind's, else the global one. The renderer lerps from the global
 * profile to the resolved one. Offsets in blocks, rotations in degrees (X, Y, Z), scale 1 = none.
 */
public final class ArmToolTuning {

    private ArmToolTuning() {}

    public static final class Profile {
        public float scale;
        public float offX;
        public float offY;
        public float offZ;
        public float rotX;
        public float rotY;
        public float rotZ;

        /** Used by Gson: keys absent from the data keep scale 1 and zero offsets. */
        private Profile() {
            this(1.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F);
        }

        /**
         * The arguments run scale first, then offsets, then rotations. This differs from the field
         * order of the mesh profile.
         */
        public Profile(float scale, float offX, float offY, float offZ, float rotX, float rotY, float rotZ) {
            this.scale = scale;
            this.offX = offX;
            this.offY = offY;
            this.offZ = offZ;
            this.rotX = rotX;
            this.rotY = rotY;
            this.rotZ = rotZ;
        }
    }

    /** True when the item itself, not just its kind, has a profile for that arm. */
    public static boolean hasSpecificProfile(ItemStack stack, boolean leftArm) {
        PunchyTuningConfig.Entry<Profile> entry = PunchyTuningConfig.arms().item(stack);
        // An item entry that covers only the other arm does not count as specific for this arm.
        return entry != null && entry.get(leftArm) != null;
    }

    /** The item's profile, else the kind's, else the global one; null when the data has none. */
    public static Profile resolveProfile(ItemStack stack, PlayerArmModelLayer.ToolKind kind, boolean leftArm) {
        return PunchyTuningConfig.arms().resolve(stack, kind, leftArm);
    }

    /** The baseline for that arm; null when the data has none. */
    public static Profile getGlobal(boolean leftArm) {
        PunchyTuningConfig.Entry<Profile> global = PunchyTuningConfig.arms().global;
        // With no global entry in the data this gives null, not a default profile.
        return global != null ? global.get(leftArm) : null;
    }
}
