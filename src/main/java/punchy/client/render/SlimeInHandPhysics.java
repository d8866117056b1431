package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

/**
 * Squash-and-stretch spring for a held slime ball or slime block, one per hand.
 *
 * <p>Once per client tick the player's vertical motion sets where each spring pulls: moving fast
 * through the air stretches the slime, and touching down after a fall kicks it into a squash that
 * wobbles out. The deform is signed: above 0 is stretch (fall), below 0 is squash (impact). Renderers
 * sample it between ticks with the partial tick, like the game's own interpolated values.
 */
public final class SlimeInHandPhysics {
    private static final SlimeInHandPhysics INSTANCE = new SlimeInHandPhysics();

    // Per-tick spring: the stiffness pulls towards the target, the damping bleeds speed so a landing
    // wobbles two or three times before it settles.
    private static final float STIFFNESS = 0.3F;
    private static final float DAMPING = 0.3F;
    // Stretch per block/tick of vertical speed, and squash kick per block/tick of landing speed.
    private static final float AIR_STRETCH = 0.5F;
    private static final float LANDING_SQUASH = 0.6F;
    private static final float MAX_DEFORM = 0.5F;
    // A slime ball is small and loose, so it deforms further than a block for the same motion.
    private static final float BALL_GAIN = 1.5F;

    private final EnumMap<InteractionHand, Spring> springs = new EnumMap<>(InteractionHand.class);
    /**
     * Can never match a real tick count, so the first call always steps.
     */
    private int lastTick = Integer.MIN_VALUE;
    /**
     * Starts grounded, so a first tick on the ground is never taken as a landing.
     */
    private boolean wasOnGround = true;
    private double lastVerticalSpeed;

    private SlimeInHandPhysics() {
        for (InteractionHand hand : InteractionHand.values()) {
            springs.put(hand, new Spring());
        }
    }

    public static SlimeInHandPhysics get() {
        return INSTANCE;
    }

    /**
     * Called every frame; the springs step once per client tick, so frame rate does not change how
     * far the slime wobbles.
     */
    public void updateFrame(LocalPlayer player) {
        // Steps on any change of tickCount, including when it goes backwards.
        if (player.tickCount == lastTick) {
            return;
        }
        lastTick = player.tickCount;
        double vy = player.getDeltaMovement().y;
        boolean onGround = player.onGround();
        // Example: falling at 0.5 blocks/tick stretches towards 0.25. From 1 block/tick on, the
        // target is capped at 0.5.
        float target = onGround ? 0.0F : Math.min(MAX_DEFORM, (float) Math.abs(vy) * AIR_STRETCH);
        // The landing speed is the vertical speed of the last airborne tick.
        float kick = onGround && !wasOnGround && lastVerticalSpeed < 0.0
                ? -Math.min(MAX_DEFORM, (float) -lastVerticalSpeed * LANDING_SQUASH)
                : 0.0F;
        // Both hands step whether or not they hold slime, so a slime picked up mid-fall is already
        // stretched.
        for (Spring spring : springs.values()) {
            spring.step(target, kick);
        }
        wasOnGround = onGround;
        lastVerticalSpeed = vy;
    }

    /** Settles the hand's slime at once, so the next slime held starts without leftover wobble. */
    public void resetHand(InteractionHand hand) {
        springs.get(hand).reset();
    }

    public float sampleSlimeBlockDeform(InteractionHand hand, float partialTicks) {
        Spring spring = springs.get(hand);
        // Blends the previous tick's value into the current one, as the game's interpolated values
        // do.
        return Mth.lerp(partialTicks, spring.previous, spring.value);
    }

    public void applySlimeBall(PoseStack poseStack, InteractionHand hand, float partialTicks) {
        // A ball can reach 0.5 × 1.5 = 0.75, still inside the ±0.9 clamp of the scale functions.
        applyDeform(poseStack, sampleSlimeBlockDeform(hand, partialTicks) * BALL_GAIN);
    }

    public void applySlimeBlock(PoseStack poseStack, InteractionHand hand, float partialTicks) {
        applyDeform(poseStack, sampleSlimeBlockDeform(hand, partialTicks));
    }

    /** Width factor that keeps the volume: a 1.21x taller slime is 1/1.1 as wide. */
    public static float horizontalScaleForDeform(float deform) {
        // Width² × height stays 1: a deform of -0.5 gives height 0.5 and width 1.414.
        return 1.0F / (float) Math.sqrt(verticalScaleForDeform(deform));
    }

    public static float verticalScaleForDeform(float deform) {
        // The clamp keeps the height at 0.1 or more, so the square root and the division stay
        // finite.
        return 1.0F + Mth.clamp(deform, -0.9F, 0.9F);
    }

    private static void applyDeform(PoseStack poseStack, float deform) {
        // Below this the slime is at rest and the pose stays untouched.
        if (Math.abs(deform) < 1.0E-4F) {
            return;
        }
        float horizontal = horizontalScaleForDeform(deform);
        poseStack.scale(horizontal, verticalScaleForDeform(deform), horizontal);
    }

    private static final class Spring {
        float previous;
        float value;
        float velocity;

        void step(float target, float kick) {
            // Kept before stepping, so renderers can blend from it.
            previous = value;
            velocity = (velocity + (target - value) * STIFFNESS + kick) * (1.0F - DAMPING);
            // Only the value is clamped; the velocity keeps its size and pulls back out of the
            // limit.
            value = Mth.clamp(value + velocity, -MAX_DEFORM, MAX_DEFORM);
        }

        void reset() {
            // Previous is zeroed too, so blending does not sweep in from the old deform.
            previous = 0.0F;
            value = 0.0F;
            velocity = 0.0F;
        }
    }
}
