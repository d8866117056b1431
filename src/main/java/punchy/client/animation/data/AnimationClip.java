package punchy.client.animation.data;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import org.joml.Vector3f;
import punchy.config.PunchyTuningConfig;

/**
 * One Bedrock animation ({@code "animations": {"animation.punchy.<name>": {...}}}): per-bone
 * position (pixels), rotation (degrees) and scale keyframes, linearly interpolated, in Bedrock
 * axes. Besides the Bedrock fields ({@code loop}, {@code animation_length}, {@code bones}) a clip
 * may carry:
 * <ul>
 * <li>{@code dual_handed}: true, or a {@code [from, to]} window in seconds, while the clip needs
 * both arms;</li>
 * <li>{@code override_item}: an item id the animated arm shows instead of what it holds;</li>
 * <li>{@code custom_flags}: tuning flags (look-down decouple) for an idle pose;</li>
 * <li>{@code blend_in}, {@code blend_out}: fade times in seconds (default 0.2), e.g. 0 for a clip
 * that starts or ends out of view.</li>
 * </ul>
 */
public final class AnimationClip {

    private static final Gson GSON = new Gson();
    private static final float DEFAULT_BLEND_SECONDS = 0.2f;

    private final String name;
    private final float length;
    private final boolean loop;
    private final Map<String, Bone> bones = new HashMap<>();
    /** Dual-handed window in seconds; from is NaN when the clip never needs both arms. */
    private final float dualFrom;
    private final float dualTo;
    private final Item overrideItem;
    private final PunchyTuningConfig.CustomFlags customFlags;
    private final float blendIn;
    private final float blendOut;

    private AnimationClip(String name, JsonObject json) {
        this.name = name;
        // A clip without bones has length 0 unless animation_length is given.
        JsonObject bonesJson = json.has("bones") ? json.getAsJsonObject("bones") : new JsonObject();
        float lastKey = 0.0f;
        for (Map.Entry<String, JsonElement> entry : bonesJson.entrySet()) {
            JsonObject boneJson = entry.getValue().getAsJsonObject();
            Bone bone = new Bone(Channel.parse(boneJson.get("position"), 0.0f),
                    Channel.parse(boneJson.get("rotation"), 0.0f),
                    Channel.parse(boneJson.get("scale"), 1.0f));
            bones.put(entry.getKey(), bone);
            // Missing channels have their single key at 0, so only authored keyframes extend the
            // length.
            lastKey = Math.max(lastKey, Math.max(bone.position.lastTime(),
                    Math.max(bone.rotation.lastTime(), bone.scale.lastTime())));
        }
        // Bedrock takes the last keyframe as the length when animation_length is absent.
        this.length = json.has("animation_length") ? json.get("animation_length").getAsFloat() : lastKey;
        // "hold_on_last_frame" is a Bedrock string value: it does not loop either.
        this.loop = json.has("loop") && json.get("loop").getAsJsonPrimitive().isBoolean()
                && json.get("loop").getAsBoolean();
        // dual_handed is [from, to] in seconds, true for the whole clip (0 to infinity), or false
        // or absent for never.
        JsonElement dual = json.get("dual_handed");
        if (dual != null && dual.isJsonArray()) {
            dualFrom = dual.getAsJsonArray().get(0).getAsFloat();
            dualTo = dual.getAsJsonArray().get(1).getAsFloat();
        } else {
            // NaN makes both comparisons in isDualHandedAt false, so such a clip is never
            // dual-handed.
            dualFrom = dual != null && dual.getAsBoolean() ? 0.0f : Float.NaN;
            dualTo = Float.POSITIVE_INFINITY;
        }
        // An unknown id leaves no override rather than showing an empty hand.
        this.overrideItem = json.has("override_item")
                ? BuiltInRegistries.ITEM.getValue(Identifier.parse(json.get("override_item").getAsString()))
                : null;
        this.customFlags = json.has("custom_flags")
                ? GSON.fromJson(json.get("custom_flags"), PunchyTuningConfig.CustomFlags.class)
                : null;
        this.blendIn = json.has("blend_in") ? json.get("blend_in").getAsFloat() : DEFAULT_BLEND_SECONDS;
        this.blendOut = json.has("blend_out") ? json.get("blend_out").getAsFloat() : DEFAULT_BLEND_SECONDS;
    }

    /**
     * Adds every animation of one Bedrock animation file to {@code into}, keyed by the last dot
     * segment of its name ({@code animation.punchy.inspect} is {@code inspect}).
     */
    public static void parseFile(JsonObject file, Map<String, AnimationClip> into) {
        for (Map.Entry<String, JsonElement> entry : file.getAsJsonObject("animations").entrySet()) {
            String fullName = entry.getKey();
            // A name without dots is kept whole. A later animation with the same last segment
            // replaces the earlier one, also across files that fill one map.
            String name = fullName.substring(fullName.lastIndexOf('.') + 1);
            into.put(name, new AnimationClip(name, entry.getValue().getAsJsonObject()));
        }
    }

    public String getName() {
        return name;
    }

    /** Length in seconds. */
    public float getLength() {
        return length;
    }

    public boolean isLoop() {
        return loop;
    }

    /** The bone's channels, or null when the clip does not animate that bone. */
    public Bone getBone(String boneName) {
        return bones.get(boneName);
    }

    /**
     * Inclusive at both ends: with dual_handed [0.2, 0.6], times 0.2 through 0.6 count.
     */
    public boolean isDualHandedAt(float time) {
        return time >= dualFrom && time <= dualTo;
    }

    /** The item the animated arm shows instead of its own, or null. */
    public Item getOverrideItem() {
        return overrideItem;
    }

    public PunchyTuningConfig.CustomFlags getCustomFlags() {
        return customFlags;
    }

    /** Fade-in time in seconds. */
    public float getBlendIn() {
        return blendIn;
    }

    /** Fade-out time in seconds, after the clip ends or is stopped. */
    public float getBlendOut() {
        return blendOut;
    }

    /** Whether any bone of that side (its arm, item or grip) is animated, as authored. */
    public boolean animatesSide(HumanoidArm side) {
        // Side bones are named right_arm, item_right and itemgrip_right, and the same with left.
        String suffix = side == HumanoidArm.RIGHT ? "right" : "left";
        return bones.containsKey(suffix + "_arm") || animatesItem(side);
    }

    /** Whether the item or grip bone of that side is animated, as authored. */
    public boolean animatesItem(HumanoidArm side) {
        String suffix = side == HumanoidArm.RIGHT ? "right" : "left";
        return bones.containsKey("item_" + suffix) || bones.containsKey("itemgrip_" + suffix);
    }

    /** Position, rotation and scale channels of one bone. */
    public record Bone(Channel position, Channel rotation, Channel scale) {
    }

    /** Keyframes of one vector channel, sorted by time. */
    public static final class Channel {
        private final float[] times;
        private final Vector3f[] values;

        private Channel(float[] times, Vector3f[] values) {
            this.times = times;
            this.values = values;
        }

        /**
         * Reads a constant ({@code [x, y, z]} or one number for all three) or a keyframe object
         * ({@code {"0.0": [...], "0.5": [...]}}); a missing channel holds {@code rest}.
         */
        static Channel parse(JsonElement json, float rest) {
            if (json == null) {
                // One keyframe at 0 holding rest: 0 for position and rotation, 1 for scale.
                return new Channel(new float[] {0.0f}, new Vector3f[] {new Vector3f(rest)});
            }
            if (!json.isJsonObject()) {
                return new Channel(new float[] {0.0f}, new Vector3f[] {vector(json)});
            }
            // The TreeMap sorts keyframe times numerically, whatever their order in the file. Two
            // keys that parse to the same float keep the later value.
            TreeMap<Float, Vector3f> keys = new TreeMap<>();
            for (Map.Entry<String, JsonElement> key : json.getAsJsonObject().entrySet()) {
                // A key that is not a number throws NumberFormatException, and the loader drops
                // the whole file.
                keys.put(Float.parseFloat(key.getKey()), vector(key.getValue()));
            }
            // An empty keyframe object leaves both arrays empty; lastTime then throws during
            // construction and the file is not loaded.
            float[] times = new float[keys.size()];
            Vector3f[] values = new Vector3f[keys.size()];
            int i = 0;
            for (Map.Entry<Float, Vector3f> key : keys.entrySet()) {
                times[i] = key.getKey();
                values[i++] = key.getValue();
            }
            return new Channel(times, values);
        }

        private static Vector3f vector(JsonElement json) {
            if (json.isJsonArray()) {
                return new Vector3f(json.getAsJsonArray().get(0).getAsFloat(),
                        json.getAsJsonArray().get(1).getAsFloat(),
                        json.getAsJsonArray().get(2).getAsFloat());
            }
            // A single number sets all three axes.
            return new Vector3f(json.getAsFloat());
        }

        float lastTime() {
            return times[times.length - 1];
        }

        /**
         * The value at {@code time} seconds, linear between keyframes and held before the first
         * and after the last.
         */
        public Vector3f sample(float time, Vector3f dest) {
            int last = times.length - 1;
            // Also covers a one-keyframe channel, which is constant.
            if (time <= times[0]) {
                return dest.set(values[0]);
            }
            if (time >= times[last]) {
                return dest.set(values[last]);
            }
            // This loop ends: time is below the last key here, so some later key is at or above
            // it.
            int next = 1;
            while (times[next] < time) {
                next++;
            }
            // Example: keys at 0.0 and 0.5 with time 0.25 give t = 0.5, halfway between the two
            // values.
            float t = (time - times[next - 1]) / (times[next] - times[next - 1]);
            // JOML writes the result into dest and leaves the stored keyframe vectors unchanged.
            return values[next - 1].lerp(values[next], t, dest);
        }
    }
}
