package punchy.client.bedrockitems;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Vector3f;

import punchy.client.animation.data.AnimationClip;
import punchy.client.modelparts.ModelPartsParticleSystem;
import punchy.config.PunchyTuningConfig;

/**
 * Plays a definition's use or consume animation on the item's model parts, per arm. The client
 * tick (through BedrockItemSystem) starts, advances and stops the clip; each frame the renderer
 * resets the parts and lets {@link #applyToParts} add the clip's pose at the partial tick.
 */
public final class BedrockItemAnimationManager {

    private static final Gson GSON = new Gson();
    /**
     * Static, with one entry per arm; an arm without an entry plays nothing.
     */
    private static final EnumMap<HumanoidArm, Playing> PLAYING = new EnumMap<>(HumanoidArm.class);

    /**
     * One item animation: the Bedrock clip, its settings (the snake_case keys of the same
     * animation object, e.g. {@code disable_physics_bones}) and its Bedrock
     * {@code particle_effects} keyframes ({@code {"<seconds>": {"effect": id, "locator": bone}}}).
     */
    public record Clip(AnimationClip animation, PunchyTuningConfig.CustomAnimationEntry entry, Map<Float, List<String[]>> particles) {

        /** Every animation of one Bedrock animation file, keyed by its name's last dot segment. */
        static Map<String, Clip> parseFile(JsonObject file) {
            Map<String, AnimationClip> animations = new HashMap<>();
            AnimationClip.parseFile(file, animations);
            Map<String, Clip> clips = new HashMap<>();
            // Names are derived as in AnimationClip.parseFile, so each Clip pairs with the clip of
            // the same name.
            for (Map.Entry<String, JsonElement> raw : file.getAsJsonObject("animations").entrySet()) {
                String name = raw.getKey().substring(raw.getKey().lastIndexOf('.') + 1);
                JsonObject json = raw.getValue().getAsJsonObject();
                Map<Float, List<String[]>> particles = new HashMap<>();
                if (json.has("particle_effects")) {
                    for (Map.Entry<String, JsonElement> key : json.getAsJsonObject("particle_effects").entrySet()) {
                        List<String[]> effects = new ArrayList<>();
                        // A particle keyframe may be one effect object or an array of them.
                        for (JsonElement effect : key.getValue().isJsonArray() ? key.getValue().getAsJsonArray() : List.of(key.getValue())) {
                            JsonObject effectJson = effect.getAsJsonObject();
                            // The locator is null when absent.
                            effects.add(new String[]{effectJson.get("effect").getAsString(),
                                    effectJson.has("locator") ? effectJson.get("locator").getAsString() : null});
                        }
                        particles.put(Float.parseFloat(key.getKey()), effects);
                    }
                }
                // Gson reads the whole animation object and ignores keys CustomAnimationEntry has
                // no field for.
                clips.put(name, new Clip(animations.get(name), GSON.fromJson(json, PunchyTuningConfig.CustomAnimationEntry.class), particles));
            }
            return clips;
        }
    }

    /** A clip playing on one arm, and for how many ticks it has played. */
    private static final class Playing {
        final Clip clip;
        int ticks;

        Playing(Clip clip) {
            this.clip = clip;
        }
    }

    private BedrockItemAnimationManager() {
    }

    /**
     * Advances the arm's clip by one tick, starting it over when the clip changes and stopping
     * it for null. Particle keyframes passed in this tick are queued at their bones.
     */
    static void tick(HumanoidArm arm, Clip clip) {
        Playing playing = PLAYING.get(arm);
        if (clip == null) {
            PLAYING.remove(arm);
            return;
        }
        // Compared by identity: the same Clip instance keeps playing, while a different one, even
        // with equal content, starts over at tick 0.
        if (playing == null || playing.clip != clip) {
            playing = new Playing(clip);
            PLAYING.put(arm, playing);
        } else {
            playing.ticks++;
        }
        // The window (from, to] of this tick; on the first tick it includes the key at 0.
        float from = playing.ticks == 0 ? -1.0F : clipTime(clip, playing.ticks - 1, 0.0F);
        // A clip that does not loop holds at its length, so after the end from equals to and no
        // key fires again.
        float to = clipTime(clip, playing.ticks, 0.0F);
        for (Map.Entry<Float, List<String[]>> key : clip.particles().entrySet()) {
            // A looped clip wraps, so the window may straddle its end.
            float at = key.getKey();
            // Example: a 1 s looping clip at tick 20 gives from 0.95 and to 0.0, so keys after
            // 0.95 and the key at 0 fire.
            if (from <= to ? at > from && at <= to : at > from || at <= to) {
                for (String[] effect : key.getValue()) {
                    ModelPartsParticleSystem.queue(arm, effect[0], effect[1]);
                }
            }
        }
    }

    /** Seconds into the clip: looping clips wrap, others hold their last frame. */
    private static float clipTime(Clip clip, int ticks, float partialTicks) {
        // At 20 ticks per second, tick 10 with partial 0.5 is 0.525 s.
        float time = (ticks + partialTicks) / 20.0F;
        float length = clip.animation().getLength();
        // A zero or negative length pins the clip at time 0 rather than taking a modulo by zero.
        if (length <= 0.0F) {
            return 0.0F;
        }
        return clip.animation().isLoop() ? time % length : Math.min(time, length);
    }

    /**
     * Adds the arm's clip pose to the parts, converted from Bedrock axes the way the geometry is
     * (X negated: position (-x, y, z), rotation (-x, -y, z) degrees); scales multiply.
     */
    public static void applyToParts(HumanoidArm arm, Map<String, ModelPart> parts, float partialTicks) {
        Playing playing = PLAYING.get(arm);
        if (playing == null) {
            return;
        }
        float time = clipTime(playing.clip, playing.ticks, partialTicks);
        Vector3f value = new Vector3f();
        for (Map.Entry<String, ModelPart> entry : parts.entrySet()) {
            AnimationClip.Bone bone = playing.clip.animation().getBone(entry.getKey());
            if (bone == null) {
                continue;
            }
            ModelPart part = entry.getValue();
            bone.position().sample(time, value);
            // The pose is added on top of the parts as they are, so the parts must be reset before
            // each call or the clip applies twice.
            part.x -= value.x;
            part.y += value.y;
            part.z += value.z;
            bone.rotation().sample(time, value);
            part.xRot -= (float) Math.toRadians(value.x);
            part.yRot -= (float) Math.toRadians(value.y);
            part.zRot += (float) Math.toRadians(value.z);
            bone.scale().sample(time, value);
            part.xScale *= value.x;
            part.yScale *= value.y;
            part.zScale *= value.z;
        }
    }

    /** Settings of the clip playing on the arm, or null when none plays. */
    public static PunchyTuningConfig.CustomAnimationEntry getActiveEntry(HumanoidArm arm) {
        Playing playing = PLAYING.get(arm);
        return playing == null ? null : playing.clip.entry();
    }
}
