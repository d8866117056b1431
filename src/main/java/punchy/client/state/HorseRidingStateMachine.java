package punchy.client.state;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

/**
 * Riding a living mount: both hands go forward to the reins (a dual-handed pose, so the off hand is
 * drawn too), the arms and camera bob with the mount's gait, and the ride keeps a timeline counted
 * from the moment of mounting whose named effects switch other features off for a while.
 */
public final class HorseRidingStateMachine {
    private static final float WEIGHT_STEP = 0.12f;
    /** Length of the mount-up, in ticks: the arms reach for the reins and item arm tuning is off. */
    private static final int MOUNT_TICKS = 10;
    /** Gait phase gained per block the mount moves. */
    private static final float GAIT_RATE = 4.0f;
    private static final float REIN_REACH_DEG = 25.0f;
    private static final float REIN_INWARD_DEG = 8.0f;
    private static final float GAIT_BOB_PX = 0.8f;
    private static final float CAMERA_BOB_PX = 0.4f;
    private static final float CAMERA_PITCH_RAD = 0.015f;

    private final Lerped weight = new Lerped();
    private final Lerped gait = new Lerped();
    /** Ticks since mounting; 0 while not riding. */
    private int rideTicks;

    public void tick(LocalPlayer player) {
        Entity vehicle = player.getVehicle();
        // Boats, minecarts and other non-living vehicles do not count as riding.
        boolean riding = vehicle instanceof LivingEntity;
        // The count is 1 on the first riding tick, and dismounting resets it to 0.
        rideTicks = riding ? rideTicks + 1 : 0;
        weight.approach(riding ? 1.0f : 0.0f, WEIGHT_STEP);
        float speed = 0.0f;
        if (riding) {
            Vec3 motion = vehicle.getDeltaMovement();
            // Only horizontal speed is used, so the mount's falls and jumps do not drive the gait.
            speed = (float) Math.sqrt(motion.x * motion.x + motion.z * motion.z);
        }
        // The phase is never wrapped and holds still while the mount stands. At 0.25 blocks per
        // tick it gains 1 radian per tick.
        gait.set(gait.current() + speed * GAIT_RATE);
    }

    public boolean isDualHandedActive(float partialTicks) {
        // At 0.12 per tick the weight passes half on the fifth tick of mounting.
        return weight.get(partialTicks) > 0.5f;
    }

    /** Whether a named effect of the ride timeline covers this moment; unknown effects never do. */
    public boolean isTimelineEffectActive(String effect, float partialTicks) {
        if (rideTicks <= 0) return false;
        // Tick 1 covers times 0 to 1, so the effect spans the first 10 ticks of the ride.
        float time = rideTicks - 1 + partialTicks;
        return "disable_arm_tuning".equals(effect) && time < MOUNT_TICKS;
    }

    /** Adds the gait's up-and-down and nod to the camera bone; the part is null when the geo is missing. */
    public void applyMountCameraToPart(ModelPart cameraPart, float partialTicks) {
        float w = weight.get(partialTicks);
        if (cameraPart == null || w <= 0.0f) return;
        float phase = gait.get(partialTicks);
        cameraPart.y += Mth.sin(phase) * CAMERA_BOB_PX * w;
        cameraPart.xRot += Mth.cos(phase) * CAMERA_PITCH_RAD * w;
    }

    /** Turns the arm about its shoulder pivot (pixels) forward and inward to the reins, bobbing with the gait. */
    public void applyToMatrix(Matrix4f world, float partialTicks, HumanoidArm arm, Vector3f armPivotPx) {
        float w = weight.get(partialTicks);
        if (w <= 0.0f) return;
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        float bob = Mth.sin(gait.get(partialTicks)) * GAIT_BOB_PX * w;
        // Moving to the pivot, rotating and moving back turns the arm about the shoulder. Only the
        // first move carries the bob.
        world.translate(armPivotPx.x, armPivotPx.y + bob, armPivotPx.z)
                .rotateX((float) Math.toRadians(-REIN_REACH_DEG * w))
                .rotateZ((float) Math.toRadians(-side * REIN_INWARD_DEG * w))
                .translate(-armPivotPx.x, -armPivotPx.y, -armPivotPx.z);
    }
}
