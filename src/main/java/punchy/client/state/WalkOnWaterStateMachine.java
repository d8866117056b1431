package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;

/**
 * Wading: walking on the bottom with the water around the player but not swimming. The arms are lifted
 * and spread to keep them out of the water and sway with the stride, and the held-item arm tuning is
 * pulled toward the global profile so items do not dip into the water.
 */
public final class WalkOnWaterStateMachine {
    private static final float WEIGHT_STEP = 0.1f;
    /** How far wading pulls the arm tuning toward the global profile: factor 0.4 at full weight. */
    private static final float TUNING_PULL = 0.6f;
    private static final float LIFT_PX = 2.0f;
    private static final float SPREAD_PX = 1.0f;
    private static final float SPREAD_DEG = 8.0f;
    private static final float SWAY_DEG = 3.0f;

    private final Lerped weight = new Lerped();
    private final Lerped stride = new Lerped();

    public void tick(LocalPlayer player) {
        // Wading needs ground contact and no swimming. At 0.1 per tick the weight takes 10 ticks
        // to blend fully in or out.
        boolean wading = player.isInWater() && player.onGround() && !player.isSwimming();
        weight.approach(wading ? 1.0f : 0.0f, WEIGHT_STEP);
        stride.set(player.walkDist);
    }

    /** 1 leaves the arm tuning alone; lower values pull it toward the global profile. */
    public float getRenderArmTuningFactor(float partialTicks, HumanoidArm arm) {
        // At full weight this gives 1 - 0.6 = 0.4, at weight 0.5 it gives 0.7, and at rest it
        // gives 1.
        return 1.0f - weight.get(partialTicks) * TUNING_PULL;
    }

    public void applyRenderLocomotionToMatrix(Matrix4f world, float partialTicks, HumanoidArm arm) {
        float w = weight.get(partialTicks);
        // At zero weight the matrix is left untouched.
        if (w <= 0.0f) return;
        // Outward is +x for the right arm and -x for the left; -y is up in model space.
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        // Sine of walkDist times pi completes one sway cycle per 2 units of walkDist and swings
        // between -3 and +3 degrees.
        float sway = Mth.sin(stride.get(partialTicks) * (float) Math.PI) * SWAY_DEG;
        // For the right arm at full weight this is 1 px out, 2 px up and 8 ± 3 degrees about z,
        // all scaled down with the weight.
        world.translate(side * SPREAD_PX * w, -LIFT_PX * w, 0.0f)
                .rotateZ((float) Math.toRadians(side * (SPREAD_DEG + sway) * w));
    }
}
