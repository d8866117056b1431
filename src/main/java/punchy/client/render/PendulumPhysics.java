package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Swing of held items that hang from their pivot (lanterns, chains) and of pendulum bones in
 * Bedrock item models.
 *
 * <p>Each swing is a damped spring on two angles: pitch about the local X axis (positive swings the
 * tip towards -Z, "down" in the limits) and roll about Z. It is pushed by inertia: the hand's own
 * acceleration, read from the pose matrix it hangs in, turning the camera, and the attack swing.
 * {@link #updateFrame} measures the frame's time step, turn and swing once; each arm (and each bone
 * channel) then steps its spring once per frame when it is applied.
 */
public final class PendulumPhysics {
    /**
     * A single shared instance, so the frame values from updateFrame reach every arm and bone
     * channel.
     */
    private static final PendulumPhysics INSTANCE = new PendulumPhysics();

    // Per-tick spring: a period of about 18 ticks, and most of the swing gone within two periods.
    private static final float STIFFNESS = 0.12F;
    private static final float DAMPING = 0.15F;
    // Degrees of push per block/tick^2 of pivot acceleration, per degree of camera turn, and per
    // unit of attack swing progress.
    private static final float MOTION_GAIN = 150.0F;
    private static final float TURN_GAIN = 0.3F;
    private static final float ATTACK_GAIN = 15.0F;
    // Swing limit when the settings give none.
    private static final float DEFAULT_LIMIT_DEG = 50.0F;
    // Frames further apart than this (pauses, world changes) do not step the springs.
    private static final float MAX_STEP_TICKS = 3.0F;

    private final EnumMap<HumanoidArm, ArmState> arms = new EnumMap<>(HumanoidArm.class);
    private final Map<String, Swing> channels = new HashMap<>();

    private int frame;
    /**
     * NaN makes the first frame's step NaN, so that frame only records reference values.
     */
    private float lastTime = Float.NaN;
    private float frameTicks;
    private float lastYaw;
    private float lastPitch;
    private float turnPitch;
    private float turnRoll;
    private float lastAttack;
    private float attackPush;
    private HumanoidArm attackArm = HumanoidArm.RIGHT;

    private PendulumPhysics() {
        for (HumanoidArm arm : HumanoidArm.values()) {
            arms.put(arm, new ArmState());
        }
    }

    public static PendulumPhysics get() {
        return INSTANCE;
    }

    /** Starts a frame: its time step in ticks, how far the camera turned and how far the swing went. */
    public void updateFrame(LocalPlayer player, float partialTicks) {
        frame++;
        float time = player.tickCount + partialTicks;
        float yaw = Mth.lerp(partialTicks, player.yRotO, player.getYRot());
        float pitch = Mth.lerp(partialTicks, player.xRotO, player.getXRot());
        float attack = player.getAttackAnim(partialTicks);
        float dt = time - lastTime;
        // A step below 0 means the time went backwards, for example when tickCount starts over.
        // Like a gap over 3 ticks, it pushes nothing.
        if (Float.isNaN(dt) || dt < 0.0F || dt > MAX_STEP_TICKS) {
            // A first frame or a jump in time only takes the new reference values.
            frameTicks = 0.0F;
            turnPitch = 0.0F;
            turnRoll = 0.0F;
            attackPush = 0.0F;
        } else {
            frameTicks = dt;
            // The hand turns with the camera, so what hangs from it trails the other way.
            turnRoll = -Mth.wrapDegrees(yaw - lastYaw) * TURN_GAIN;
            turnPitch = (pitch - lastPitch) * TURN_GAIN;
            // Only the forward part of the swing pushes; the swing progress restarts at 0 on a new swing.
            attackPush = attack > lastAttack ? (attack - lastAttack) * ATTACK_GAIN : 0.0F;
        }
        lastTime = time;
        lastYaw = yaw;
        lastPitch = pitch;
        lastAttack = attack;
        // The attack push in applyTo and computeAppliedMatrix goes only to the player's main arm.
        attackArm = player.getMainArm();
    }

    /**
     * Called at the start of each arm's item render. A different item starts from rest, and the
     * arm's applied matrix is cleared until {@link #applyTo} sets this frame's.
     */
    public void setHeldItem(HumanoidArm arm, ItemStack stack) {
        ArmState state = arms.get(arm);
        if (stack.getItem() != state.item) {
            state.item = stack.getItem();
            state.swing.reset();
        }
        // Cleared on every render, so getLastAppliedMatrix returns null for a frame in which
        // applyTo returned early for mode NONE.
        state.lastApplied = null;
    }

    /**
     * Multiplies the arm's swing, rotated about {@code pivot} (in the current pose frame) and scaled
     * by {@code influence} (0..1), into the pose. With {@code active} false the swing gets no new
     * push and only settles.
     */
    public void applyTo(PoseStack poseStack, ToolTuning.PhysicsMode mode, Vector3f pivot,
                        ToolTuning.PhysicsSettings settings, HumanoidArm arm, float partialTicks,
                        float influence, boolean active) {
        if (mode == null || mode == ToolTuning.PhysicsMode.NONE) {
            return;
        }
        ArmState state = arms.get(arm);
        float attack = arm == attackArm ? attackPush : 0.0F;
        // Held items rest at pitch 0; only bones are given a rest tilt.
        state.swing.advance(frame, frameTicks, poseStack.last().pose(), active, attack, settings, 0.0F);
        // Influence is clamped, so a value outside 0..1 can neither exaggerate nor invert the
        // swing.
        Matrix4f applied = state.swing.matrix(pivot, Mth.clamp(influence, 0.0F, 1.0F));
        poseStack.mulPose(applied);
        state.lastApplied = applied;
    }

    /** The swing matrix applied to the arm's item this frame, or null when none was. */
    public Matrix4f getLastAppliedMatrix(HumanoidArm arm) {
        return arms.get(arm).lastApplied;
    }

    /**
     * The swing of one model bone, kept per {@code channel}. {@code reference} is the bone's
     * render-space matrix, whose motion pushes the swing; the bone rests tilted back by
     * {@code inheritedPitchDeg}, so a bone that its parents pitched still hangs straight. Null
     * for mode NONE.
     */
    public Matrix4f computeAppliedMatrix(Matrix4f reference, ToolTuning.PhysicsMode mode, Vector3f pivot,
                                         ToolTuning.PhysicsSettings settings, HumanoidArm arm, float partialTicks,
                                         String channel, float inheritedPitchDeg) {
        if (mode == null || mode == ToolTuning.PhysicsMode.NONE) {
            return null;
        }
        // Channels are created on first use and are never removed or reset by this class.
        Swing swing = channels.computeIfAbsent(channel, c -> new Swing());
        float attack = arm == attackArm ? attackPush : 0.0F;
        // Bones always take pushes. The negated inherited pitch makes the spring settle at the
        // angle that cancels the parents' tilt.
        swing.advance(frame, frameTicks, reference, true, attack, settings, -inheritedPitchDeg);
        return swing.matrix(pivot, 1.0F);
    }

    /**
     * One damped spring. Angles are in degrees and speeds in degrees per tick; the last position
     * and velocity feed the inertia push.
     */
    private final class Swing {
        float pitch;
        float roll;
        float pitchSpeed;
        float rollSpeed;
        int steppedFrame = -1;
        Vector3f lastPos;
        Vector3f lastVelocity;

        /** Steps the spring to this frame, once however often the swing is drawn in it. */
        void advance(int frameId, float dt, Matrix4f reference, boolean active, float attack,
                     ToolTuning.PhysicsSettings settings, float restPitch) {
            // A swing drawn twice in one frame, for example in two passes, steps only once.
            if (steppedFrame == frameId) {
                return;
            }
            steppedFrame = frameId;
            Vector3f pos = reference.getTranslation(new Vector3f());
            float pushPitch = 0.0F;
            float pushRoll = 0.0F;
            // The first frame after a reset has no previous position, and the second has no
            // previous velocity. The motion push needs three frames of positions.
            if (dt > 0.0F && lastPos != null) {
                Vector3f velocity = new Vector3f(pos).sub(lastPos).div(dt);
                if (lastVelocity != null && active) {
                    // The pivot's acceleration in the swing's own axes; what hangs from it lags behind.
                    Vector3f accel = new Vector3f(velocity).sub(lastVelocity).div(dt);
                    // The conjugate of the normalised rotation is its inverse, so this turns the
                    // acceleration from render space into the swing's local axes.
                    reference.getNormalizedRotation(new Quaternionf()).conjugate().transform(accel);
                    // Pushes are in degrees per tick. For example, 0.01 blocks/tick² over a 1-tick
                    // step adds 1.5 to pitchSpeed.
                    pushPitch = accel.z * MOTION_GAIN * dt;
                    pushRoll = -accel.x * MOTION_GAIN * dt;
                }
                lastVelocity = velocity;
            }
            lastPos = pos;
            // A zero step (first frame or a jump) only records the position; angles and speeds
            // stay as they were.
            if (dt <= 0.0F) {
                return;
            }
            if (active) {
                pushPitch += turnPitch + attack;
                pushRoll += turnRoll;
            }
            // Per-tick damping raised to the step keeps it independent of frame rate. Two 0.5-tick
            // frames keep 0.922 each, 0.85 in all, as one tick does.
            float keep = (float) Math.pow(1.0F - DAMPING, dt);
            // The speed is updated first and then moves the angle with its new value.
            pitchSpeed = (pitchSpeed + ((restPitch - pitch) * STIFFNESS * dt) + pushPitch) * keep;
            rollSpeed = (rollSpeed + (-roll * STIFFNESS * dt) + pushRoll) * keep;
            pitch += pitchSpeed * dt;
            roll += rollSpeed * dt;
            float limit = settings != null && settings.limitDeg != null ? settings.limitDeg : DEFAULT_LIMIT_DEG;
            // Up and down fall back to limitDeg, which in turn falls back to 50 degrees.
            float up = settings != null && settings.limitDegUp != null ? settings.limitDegUp : limit;
            float down = settings != null && settings.limitDegDown != null ? settings.limitDegDown : limit;
            // Hitting a limit stops the motion into it.
            if (pitch > down || pitch < -up) {
                pitch = Mth.clamp(pitch, -up, down);
                pitchSpeed = 0.0F;
            }
            if (Math.abs(roll) > limit) {
                roll = Mth.clamp(roll, -limit, limit);
                rollSpeed = 0.0F;
            }
        }

        Matrix4f matrix(Vector3f pivot, float influence) {
            // With no pivot the swing rotates about the origin of the pose frame.
            Vector3f p = pivot == null ? new Vector3f() : pivot;
            // Moving to the pivot, rotating and moving back turns the item about the pivot. Pitch
            // is applied before roll.
            return new Matrix4f()
                    .translate(p)
                    .rotateX((float) Math.toRadians(pitch * influence))
                    .rotateZ((float) Math.toRadians(roll * influence))
                    .translate(-p.x, -p.y, -p.z);
        }

        void reset() {
            pitch = 0.0F;
            roll = 0.0F;
            pitchSpeed = 0.0F;
            rollSpeed = 0.0F;
            // Dropping the last position keeps the first sample after a reset from reading as a
            // sudden move.
            lastPos = null;
            lastVelocity = null;
        }
    }

    /**
     * The arm's spring, the item it belongs to (a change resets it), and the matrix applied this
     * frame.
     */
    private final class ArmState {
        final Swing swing = new Swing();
        Item item;
        Matrix4f lastApplied;
    }
}
