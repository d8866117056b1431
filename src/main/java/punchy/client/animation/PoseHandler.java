package punchy.client.animation;

import java.util.Map;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import punchy.client.access.TransformablePart;
import punchy.client.animation.data.AnimationClip;
import punchy.config.PunchyTuningConfig;

/**
 * Plays one clip at a time on the player geo bones. It advances on the client tick (20 per
 * second) and render frames interpolate between the last two ticks with partialTicks. A clip
 * blends in over its blend-in time from its start, and out over its blend-out time after it ends
 * (a one-shot clip holds its last frame meanwhile) or after {@link #stop()}.
 *
 * <p>A clip may be bound to one arm. A clip that animates only one side and is bound to the other
 * plays mirrored (clips are authored for the right arm and mirror onto the left); a clip that
 * animates both sides is masked to the bound arm instead. Each arm's influence eases between 0
 * and 1 over the clip's fade times, so changing the mask while a loop plays does not pop.
 */
public class PoseHandler {

    /**
     * One client tick at 20 ticks per second.
     */
    static final float TICK_SECONDS = 0.05f;

    /**
     * Item axes as the renderer builds them on the hand (rotate X −90°, then Y 180°). Grip deltas
     * are handed over conjugated by this, A⁻¹ · delta · A, so they read in item axes.
     */
    private static final Matrix4f ITEM_AXES = new Matrix4f()
            .rotateX((float) Math.toRadians(-90.0)).rotateY((float) Math.PI);
    /**
     * JOML's invert() works in place, so it is given a copy to leave ITEM_AXES unchanged.
     */
    private static final Matrix4f ITEM_AXES_INV = new Matrix4f(ITEM_AXES).invert();

    /**
     * Whether the pose owns an arm at this moment, and whether that pose is a dual-handed one.
     */
    public record ArmPoseOwnership(boolean ownsArm, boolean dualHanded) {
    }

    private AnimationClip clip;
    private HumanoidArm arm;
    private boolean mirrored;
    private ItemStack shownStack = ItemStack.EMPTY;
    private boolean playing;
    private float time;
    private float prevTime;
    private float weight;
    private float prevWeight;
    /** Per-arm influence, indexed by HumanoidArm.ordinal(). */
    private final float[] influence = new float[2];
    private final float[] prevInfluence = new float[2];

    /**
     * Starts {@code clip} from its beginning, bound to {@code arm} (null for no arm) and showing
     * {@code stack} in that arm while it plays (empty for none). A looping clip that is already
     * playing keeps its time and only takes the new arm. The blend weight carries on from where
     * it is, so a clip cut in by another does not drop to the rest pose first.
     */
    public void play(AnimationClip clip, HumanoidArm arm, ItemStack stack) {
        // Read before this.clip is overwritten below.
        boolean idle = this.clip == null;
        // Only the same looping clip still playing keeps its time. A one-shot clip, or a loop that
        // is blending out, restarts at 0.
        if (!(playing && clip == this.clip && clip.isLoop())) {
            time = 0.0f;
            prevTime = 0.0f;
        }
        this.clip = clip;
        this.arm = arm;
        this.shownStack = stack;
        // The clip mirrors only when it animates the other side and not the bound one; a clip
        // animating both sides is masked instead.
        this.mirrored = arm != null && !clip.animatesSide(arm) && clip.animatesSide(arm.getOpposite());
        this.playing = true;
        if (idle) {
            // Nothing was shown, so the weight ramp alone fades the clip in.
            for (HumanoidArm side : HumanoidArm.values()) {
                // Starting from idle, influences jump straight to their targets, since the weight
                // is still ramping from 0.
                influence[side.ordinal()] = influenceTarget(side);
                prevInfluence[side.ordinal()] = influence[side.ordinal()];
            }
        }
    }

    /** Ends a playing clip; it blends out on its current frame. */
    public void stop() {
        playing = false;
    }

    /** Advances one client tick. */
    public void tick() {
        // The previous values are copied before the idle return, so frames interpolate flat while
        // nothing plays.
        prevTime = time;
        prevWeight = weight;
        prevInfluence[0] = influence[0];
        prevInfluence[1] = influence[1];
        if (clip == null) {
            return;
        }
        if (playing) {
            time += TICK_SECONDS;
            // Example: with a length of 1.0, time goes from 0.95 to 1.0 and wraps to 0.0, and
            // prevTime becomes −0.05.
            if (time >= clip.getLength()) {
                if (clip.isLoop()) {
                    // Both are shifted, so the partial-tick sample between them keeps running.
                    time -= clip.getLength();
                    prevTime -= clip.getLength();
                } else {
                    // Clamped to the length, so a one-shot clip holds its last frame while it
                    // blends out.
                    time = clip.getLength();
                    playing = false;
                }
            }
        }
        // A fade time of 0 (or under a tick) jumps in one tick, and frames do not lerp across the
        // jump either, so a clip that starts or ends out of view never shows the rest pose.
        float step = Math.min(1.0f, TICK_SECONDS / (playing ? clip.getBlendIn() : clip.getBlendOut()));
        // Example: a blend-in of 0.25 s gives a step of 0.2, so the clip is fully in after 5
        // ticks. A fade time of 0 divides to infinity, which min caps at 1.
        weight = Mth.approach(weight, playing ? 1.0f : 0.0f, step);
        if (step >= 1.0f) {
            prevWeight = weight;
        }
        for (HumanoidArm side : HumanoidArm.values()) {
            // Influence eases with the same step as the weight, so the mask fades over the clip's
            // fade times.
            influence[side.ordinal()] = Mth.approach(influence[side.ordinal()], influenceTarget(side), step);
        }
        // The clip is dropped only once it has stopped and fully faded out.
        if (!playing && weight <= 0.0f) {
            clip = null;
            arm = null;
            shownStack = ItemStack.EMPTY;
        }
    }

    /** 1 for an arm the clip moves (its own side after mirroring, within the arm mask), else 0. */
    private float influenceTarget(HumanoidArm side) {
        // When mirrored, a left arm reads the clip's right-side data and the reverse.
        boolean animated = clip.animatesSide(mirrored ? side.getOpposite() : side);
        return animated && (arm == null || arm == side) ? 1.0f : 0.0f;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** True after the clip ended or was stopped, while it still fades out. */
    public boolean isBlendOutActive() {
        return clip != null && !playing;
    }

    /** The clip playing or blending out, or null. */
    public AnimationClip getCurrentClip() {
        return clip;
    }

    /** The arm the clip is bound to; null when it is bound to none or nothing plays. */
    public HumanoidArm getActiveArm() {
        return arm;
    }

    /** The stack the clip shows in its arm, empty for none. */
    public ItemStack getShownStack() {
        return shownStack;
    }

    /** Clip time in seconds at the last tick. */
    public float getCurrentTime() {
        return time;
    }

    public float getCurrentClipBlendWeight(float partialTicks) {
        // Returns 0 with no clip, whatever prevWeight still holds.
        return clip == null ? 0.0f : Mth.lerp(partialTicks, prevWeight, weight);
    }

    /** How much the clip drives that arm, 0..1, apart from the overall blend weight. */
    public float getOverlayArmInfluence(HumanoidArm side, float partialTicks) {
        return clip == null ? 0.0f : Mth.lerp(partialTicks, prevInfluence[side.ordinal()], influence[side.ordinal()]);
    }

    /** True while a swim-layer clip is masked to one arm and leaves the other alone. */
    public boolean hasOverlayArmMask() {
        return clip != null && arm != null && !mirrored;
    }

    /** How much of the item tuning the arm keeps: it fades out as the clip takes the arm over. */
    public float getArmTuningFactor(float partialTicks, HumanoidArm side) {
        // Example: a blend of 0.5 with full influence leaves the arm half its item tuning.
        return 1.0f - getCurrentClipBlendWeight(partialTicks) * getOverlayArmInfluence(side, partialTicks);
    }

    /**
     * How much pendulum physics the held item keeps: a clip that moves that side's item or grip
     * takes it over, other clips leave it alone.
     */
    public float getPendulumInfluence(float partialTicks, HumanoidArm side) {
        return animatesItem(side) ? getArmTuningFactor(partialTicks, side) : 1.0f;
    }

    /** Whether the clip moves the item or grip bone of that side (after mirroring). */
    public boolean animatesItem(HumanoidArm side) {
        return clip != null && clip.animatesItem(mirrored ? side.getOpposite() : side);
    }

    public boolean isPendulumDisabled(float partialTicks, HumanoidArm side) {
        return getPendulumInfluence(partialTicks, side) <= 0.0f;
    }

    /** Dual-handed: the clip is at a dual-handed moment and bound to no single arm. */
    public boolean isDualHandedPoseActive(float partialTicks) {
        return getCurrentClipBlendWeight(partialTicks) > 0.0f && arm == null
                && clip.isDualHandedAt(sampleTime(partialTicks));
    }

    public ArmPoseOwnership resolveArmPoseOwnership(HumanoidArm side, float partialTicks) {
        boolean owns = getCurrentClipBlendWeight(partialTicks) > 0.0f && getOverlayArmInfluence(side, partialTicks) > 0.0f;
        return new ArmPoseOwnership(owns, isDualHandedPoseActive(partialTicks));
    }

    /** A looping clip kept running under the arms, whose custom flags tune the look-down pose. */
    public boolean isSecondaryCompatIdle() {
        // playing is only true while a clip is set, so clip is not null here.
        return playing && clip.isLoop();
    }

    public PunchyTuningConfig.CustomFlags getOverlapCustomFlags() {
        return clip == null ? null : clip.getCustomFlags();
    }

    private float sampleTime(float partialTicks) {
        float t = Mth.lerp(partialTicks, prevTime, time);
        // After a loop wrap the previous time is below 0 and samples the end of the loop.
        return clip.isLoop() && t < 0.0f ? t + clip.getLength() : t;
    }

    /** First layer of the frame: records the rest pose as each part's base. */
    public void applyTransformations(Map<String, ModelPart> bones, float partialTicks) {
        applyTransformations(bones, partialTicks, true);
    }

    /**
     * Writes this frame's pose into the parts by bone name, weighted by the blend weight (and for
     * arm, item and grip bones by that side's influence). Bone values are Bedrock offsets from the
     * rest pose, converted as Blockbench does: position X negated, rotation X and Y negated.
     * Grip bones get their delta as the blended grip transform in item axes; the other bones get
     * it added to their fields, over the direct pose base.
     *
     * @param baseLayer true when the parts were just reset and this handler writes first: it
     *                  records their rest pose as the direct pose base and drops last frame's grip
     *                  transforms. False to layer on top of another handler's pose.
     */
    public void applyTransformations(Map<String, ModelPart> bones, float partialTicks, boolean baseLayer) {
        float blend = getCurrentClipBlendWeight(partialTicks);
        // sampleTime needs a clip, so 0 is used when there is none; the blend is 0 then as well.
        float t = clip == null ? 0.0f : sampleTime(partialTicks);
        float toRad = (float) Math.PI / 180.0f;
        Vector3f pos = new Vector3f();
        Vector3f rot = new Vector3f();
        Vector3f scale = new Vector3f();
        for (Map.Entry<String, ModelPart> entry : bones.entrySet()) {
            String name = entry.getKey();
            ModelPart part = entry.getValue();
            // The mixin adds the interface at runtime, so the cast goes through Object to get past
            // the compile-time type check.
            TransformablePart state = (TransformablePart) (Object) part;
            boolean grip = name.startsWith("itemgrip_");
            // The base is recorded even at zero blend, so the layers above always have one.
            if (baseLayer) {
                state.punchy$storeDirectPoseBase();
                if (grip) {
                    state.punchy$setBlendedGripTransform(null);
                }
            }
            // This comes after the base-layer step, so resets still happen when this clip
            // contributes nothing.
            if (blend <= 0.0f) {
                continue;
            }
            // The side comes from the bone name, and "right" is checked first.
            HumanoidArm side = name.contains("right") ? HumanoidArm.RIGHT
                    : name.contains("left") ? HumanoidArm.LEFT : null;
            float w = side == null ? blend : blend * getOverlayArmInfluence(side, partialTicks);
            // When mirrored, the opposite side's bone data drives this part.
            AnimationClip.Bone bone = clip.getBone(mirrored && side != null ? mirrorName(name, side) : name);
            if (bone == null || w <= 0.0f) {
                continue;
            }
            // Scale is blended from 1: a sampled 1.5 at w = 0.5 gives 1.25.
            bone.position().sample(t, pos).mul(-w, w, w);
            // Degrees become radians here, with X and Y negated for the Blockbench convention.
            bone.rotation().sample(t, rot).mul(-w * toRad, -w * toRad, w * toRad);
            bone.scale().sample(t, scale).sub(1.0f, 1.0f, 1.0f).mul(w).add(1.0f, 1.0f, 1.0f);
            if (mirrored) {
                // Mirroring across X flips X offsets and the Y and Z rotations.
                pos.x = -pos.x;
                rot.y = -rot.y;
                rot.z = -rot.z;
            }
            if (grip) {
                // The delta is A⁻¹ · T · Rz · Ry · Rx · S · A, which expresses the bone's delta in
                // item axes.
                Matrix4f delta = new Matrix4f(ITEM_AXES_INV)
                        .translate(pos)
                        .rotateZ(rot.z).rotateY(rot.y).rotateX(rot.x)
                        .scale(scale)
                        .mul(ITEM_AXES);
                Matrix4f below = state.punchy$getBlendedGripTransform();
                // Passing a new destination leaves below unmodified. The layer beneath is applied
                // before this one.
                state.punchy$setBlendedGripTransform(below == null ? delta : below.mul(delta, new Matrix4f()));
            } else {
                // Deltas add onto the fields and scales multiply, so layers stack over the rest
                // pose.
                part.x += pos.x;
                part.y += pos.y;
                part.z += pos.z;
                part.xRot += rot.x;
                part.yRot += rot.y;
                part.zRot += rot.z;
                part.xScale *= scale.x;
                part.yScale *= scale.y;
                part.zScale *= scale.z;
            }
        }
    }

    /** right_arm ↔ left_arm, item_right ↔ item_left, itemgrip_right ↔ itemgrip_left. */
    private static String mirrorName(String name, HumanoidArm side) {
        // Every occurrence is replaced, so names holding both words would swap them all.
        return side == HumanoidArm.RIGHT ? name.replace("right", "left") : name.replace("left", "right");
    }
}
