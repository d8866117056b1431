package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Crouch-walking drawn from a keyframed cycle instead of the procedural walk: while it is active the
 * procedural motion of {@link MovementStateMachine} fades out by the same weight.
 */
public final class KeyframeLocomotionStateMachine {
    private static final float WEIGHT_STEP = 0.15f;
    private static final float MOVING_STEP = 0.005f;
    /** One stride is 2 units of walkDist (the walk phase is walkDist * PI). */
    private static final float STRIDE_LENGTH = 2.0f;
    /** Keyframes of the cycle: time (0..1 of a stride), arm pitch in degrees, lift in pixels (-y is up). */
    private static final float[][] KEYS = {
            {0.0f, -6.0f, 0.0f},
            {0.25f, 0.0f, -0.6f},
            {0.5f, 6.0f, 0.0f},
            {0.75f, 0.0f, -0.6f},
    };

    private final Lerped weight = new Lerped();
    private final Lerped stride = new Lerped();

    public void tick(LocalPlayer player) {
        // walkDist gained this tick; below 0.005 the player counts as standing.
        boolean moving = player.walkDist - player.walkDistO > MOVING_STEP;
        weight.approach(player.isCrouching() && player.onGround() && moving ? 1.0f : 0.0f, WEIGHT_STEP);
        stride.set(player.walkDist);
    }

    /** 1 means fully procedural (no keyframe locomotion). */
    public float getProceduralWeight(float partialTicks) {
        return 1.0f - weight.get(partialTicks);
    }

    /** Pitches the arm about its shoulder pivot (pixels) and lifts it, per the keyframes. */
    public void applyToMatrix(Matrix4f world, float partialTicks, HumanoidArm arm, Vector3f armPivotPx) {
        float w = weight.get(partialTicks);
        if (w <= 0.0f) return;
        // The arms run half a stride apart.
        float t = stride.get(partialTicks) / STRIDE_LENGTH + (arm == HumanoidArm.LEFT ? 0.5f : 0.0f);
        // t is wrapped into [0, 1). For example walkDist 5.0 on the left arm gives 2.5 + 0.5 =
        // 3.0, so t = 0.
        t -= (float) Math.floor(t);
        // This finds the last key at or before t. KEYS[0] sits at time 0, so the search stops by
        // index 0.
        int i = KEYS.length - 1;
        while (KEYS[i][0] > t) i--;
        float[] a = KEYS[i];
        float[] b = KEYS[(i + 1) % KEYS.length];
        // From the last key the span runs to 1.0, where the cycle wraps to KEYS[0]. t = 0.9 gives
        // span 0.25, f 0.6 and pitch -3.6.
        float span = (i + 1 < KEYS.length ? b[0] : 1.0f) - a[0];
        float f = (t - a[0]) / span;
        float pitch = a[1] + (b[1] - a[1]) * f;
        float lift = a[2] + (b[2] - a[2]) * f;
        // Both lift and pitch scale with the weight, so the cycle fades in and out.
        world.translate(armPivotPx.x, armPivotPx.y + lift * w, armPivotPx.z)
                .rotateX((float) Math.toRadians(pitch * w))
                .translate(-armPivotPx.x, -armPivotPx.y, -armPivotPx.z);
    }
}
