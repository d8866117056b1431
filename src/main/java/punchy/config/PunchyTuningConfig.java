package punchy.config;

import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.item.ItemStack;

import punchy.client.render.ChestProxyTuning;
import punchy.client.render.ToolTuning;
import punchy.client.renderer.layer.ArmMeshTuning;
import punchy.client.renderer.layer.ArmToolTuning;

/**
 * The tuning data of the resource packs, read again on every resource reload from
 * {@code assets/punchy/tuning/}: {@code held_items.json} (ToolTuning), {@code arms.json}
 * (ArmToolTuning), {@code arm_mesh.json} (ArmMeshTuning) and {@code chest_proxy.json}
 * (ChestProxyTuning). The JSON keys are the field names of the profile classes. A missing file
 * gives an empty table, so every lookup falls through to the caller's neutral default.
 */
public final class PunchyTuningConfig {

    /**
     * One Gson instance is reused across reloads, since the parser keeps no state between reads.
     */
    private static final Gson GSON = new Gson();

    private static Table<ToolTuning.Profile> heldItems = new Table<>();
    private static Table<ArmToolTuning.Profile> arms = new Table<>();
    private static Entry<ArmMeshTuning.Profile> armMesh = new Entry<>();
    /**
     * The immutable empty map is what a missing chest_proxy.json leaves in place.
     */
    private static Map<String, ChestProxyTuning.Profile> chestProxy = Map.of();

    private PunchyTuningConfig() {}

    /**
     * Flags a clip can carry for the look-down decouple while a compat idle overlaps it. Pitches in
     * degrees (enter above exit gives a hysteresis band); the forward offset is in arm-world pixels
     * at full look-down. Null means unset.
     */
    public static final class CustomFlags {
        /**
         * Boxed Floats keep an unset flag apart from an explicit 0.
         */
        public Float lookDownEnter;
        public Float lookDownExit;
        public Float lookDownForwardOffset;
    }

    /** A configured custom item animation; the snake_case name is its JSON key. */
    public static final class CustomAnimationEntry {
        /** Bones kept out of physics while this animation plays; replaces the definition's list. */
        public List<String> disable_physics_bones;
    }

    /**
     * One entry of a table: a profile per arm (either may be absent), plus, for held items, the
     * particle effect ids and bone-physics block of a specific item.
     */
    public static final class Entry<P> {
        public P right;
        public P left;
        public List<String> particles;
        public JsonElement bonePhysics;

        /**
         * false selects the right-arm profile.
         */
        public P get(boolean leftArm) {
            return leftArm ? left : right;
        }
    }

    /** A tuning table with three tiers: per item id, per tool kind (lower-case name), global. */
    public static final class Table<P> {
        public Entry<P> global;
        /**
         * Both maps start empty, so lookups work when the JSON leaves out "kinds" or "items".
         */
        public Map<String, Entry<P>> kinds = Map.of();
        public Map<String, Entry<P>> items = Map.of();

        /** The entry for the stack's item id, or null. */
        public Entry<P> item(ItemStack stack) {
            // The item id is looked up as "namespace:path", for example "minecraft:stone".
            return items.get(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }

        /** The kind's profile for that arm, else the global one; null when neither exists. */
        public P kind(Enum<?> kind, boolean leftArm) {
            // Locale.ROOT keeps lower-casing the same on every system locale. A constant AXE, for
            // example, looks up "axe".
            Entry<P> entry = kinds.get(kind.name().toLowerCase(Locale.ROOT));
            P profile = entry != null ? entry.get(leftArm) : null;
            // Global is used only when the kind has no profile for that arm. An entry with only
            // "right" falls to global for the left arm.
            if (profile == null && global != null) {
                profile = global.get(leftArm);
            }
            return profile;
        }

        /** The first profile found for that arm: the specific item, then the tool kind, then global. */
        public P resolve(ItemStack stack, Enum<?> kind, boolean leftArm) {
            Entry<P> entry = item(stack);
            P profile = entry != null ? entry.get(leftArm) : null;
            // An item entry without a profile for this arm falls through to the kind and then to
            // global, instead of stopping at the item.
            return profile != null ? profile : kind(kind, leftArm);
        }
    }

    /** Re-reads every tuning file from the new resource manager. */
    public static void reload(ResourceManager manager) {
        // Each file is read on its own, so one missing or broken file resets only its own table.
        // Every field is replaced as a whole.
        heldItems = read(manager, "held_items", TypeToken.getParameterized(Table.class, ToolTuning.Profile.class).getType(), new Table<>());
        arms = read(manager, "arms", TypeToken.getParameterized(Table.class, ArmToolTuning.Profile.class).getType(), new Table<>());
        armMesh = read(manager, "arm_mesh", TypeToken.getParameterized(Entry.class, ArmMeshTuning.Profile.class).getType(), new Entry<>());
        chestProxy = read(manager, "chest_proxy", TypeToken.getParameterized(Map.class, String.class, ChestProxyTuning.Profile.class).getType(), Map.of());
    }

    public static Table<ToolTuning.Profile> heldItems() {
        return heldItems;
    }

    public static Table<ArmToolTuning.Profile> arms() {
        return arms;
    }

    public static Entry<ArmMeshTuning.Profile> armMesh() {
        return armMesh;
    }

    public static Map<String, ChestProxyTuning.Profile> chestProxy() {
        return chestProxy;
    }

    /**
     * Parses {@code punchy:tuning/<name>.json} from the highest pack that has it. A missing,
     * unreadable or malformed file gives {@code empty}, so one broken pack cannot stop the reload.
     */
    private static <T> T read(ResourceManager manager, String name, Type type, T empty) {
        // Only the topmost pack's file is read. Tables from lower packs are not merged into it.
        Optional<Resource> resource = manager.getResource(Identifier.fromNamespaceAndPath("punchy", "tuning/" + name + ".json"));
        if (resource.isEmpty()) {
            return empty;
        }
        try (Reader reader = resource.get().openAsReader()) {
            T parsed = GSON.fromJson(reader, type);
            // An empty file parses to null and is treated like a missing one.
            return parsed != null ? parsed : empty;
        } catch (IOException | JsonParseException e) {
            return empty;
        }
    }
}
