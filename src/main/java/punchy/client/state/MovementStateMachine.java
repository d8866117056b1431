package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Matrix4f;

import punchy.config.PunchyConfig;

/**
 * Procedural arm motion from the player's movement: walk bob, sprint arm swing, airborne lift and
 * landing dip, the elytra flight pose blend, shield-hit recoil and the arms lagging behind camera
 * turns. Each motion has a weight eased between 0 and 1 on the client tick; the apply methods add the
 * motion to the given matrix in model pixels (+y is down), in proportion to that weight.
 */
public final class MovementStateMachine {
    /** Lets the per-arm swing of {@link #applyToMatrix} reach the arms; off leaves root motion only. */
    public static boolean APPLY_TO_ARMS = true;

    private static final MovementStateMachine INSTANCE = new MovementStateMachine();

    /** 0.2 per tick fades a motion fully in or out in a quarter second. */
    private static final float WEIGHT_STEP = 0.2f;
    private static final float FLIGHT_STEP = 0.1f;
    private static final float LANDING_DECAY = 0.15f;
    private static final float SHIELD_DECAY = 0.25f;
    /** walkDist grows by 0.6 per block; below this step per tick the player counts as standing. */
    private static final float MOVING_STEP = 0.01f;
    private static final float WALK_BOB_PX = 0.6f;
    private static final float SPRINT_BOB_PX = 1.2f;
    private static final float WALK_SWING_DEG = 4.0f;
    private static final float SPRINT_SWING_DEG = 18.0f;
    private static final float AIR_LIFT_PX = 1.0f;
    private static final float LANDING_DIP_PX = 2.5f;
    /** A fall from the jump's peak of this many blocks gives the full landing dip. */
    private static final float LANDING_FULL_DROP = 2.0f;
    private static final float SHIELD_PUSH_PX = 2.0f;
    private static final float SHIELD_TILT_DEG = 10.0f;
    /** Turn speeds above this (degrees per tick) are clamped, so a teleport or respawn snap does not fling the arms. */
    private static final float MAX_TURN = 30.0f;
    private static final float LAG_STEP = 8.0f;
    /** The arms trail a camera turn by this fraction of the turn speed. */
    private static final float LAG_FACTOR = 0.15f;

    private final Lerped stride = new Lerped();
    private final Lerped walk = new Lerped();
    private final Lerped sprint = new Lerped();
    private final Lerped airborne = new Lerped();
    private final Lerped landing = new Lerped();
    private final Lerped flight = new Lerped();
    private final Lerped shieldHit = new Lerped();
    private final Lerped yawLag = new Lerped();
    private final Lerped pitchLag = new Lerped();
    private HumanoidArm shieldArm = HumanoidArm.LEFT;
    private int lastHurtTime;
    private float lastYaw;
    private float lastPitch;
    private boolean groundedLastFrame = true;
    private double peakY;

    private MovementStateMachine() {}

    public static MovementStateMachine get() {
        return INSTANCE;
    }

    /** Reads the player's movement once per client tick and eases every weight toward it. */
    public void tick(LocalPlayer player) {
        boolean grounded = player.onGround();
        boolean flying = player.isFallFlying() && PunchyConfig.enableElytraFlightAnimation();
        boolean moving = player.walkDist - player.walkDistO > MOVING_STEP;
        stride.set(player.walkDist);
        walk.approach(PunchyConfig.enableCustomWalk() && grounded && moving ? 1.0f : 0.0f, WEIGHT_STEP);
        // The sprint swing is off during elytra flight and swimming, even when the sprint flag is
        // set.
        sprint.approach(PunchyConfig.enableSprintArmSwing() && player.isSprinting() && !flying && !player.isSwimming()
                ? 1.0f : 0.0f, WEIGHT_STEP);
        // In water the arms get neither the airborne lift nor the flight pose from here.
        airborne.approach(!grounded && !flying && !player.isInWater() ? 1.0f : 0.0f, WEIGHT_STEP);
        flight.approach(flying ? 1.0f : 0.0f, FLIGHT_STEP);
        // The landing weight always decays here; only updateLegacyJumpLandingFrame raises it.
        landing.approach(0.0f, LANDING_DECAY);
        // hurtTime jumps back up on every new hit, so a rise while blocking is a hit on the shield.
        if (player.isBlocking() && player.hurtTime > lastHurtTime) {
            // reset rather than approach, so the recoil starts at full strength with no blend in.
            shieldHit.reset(1.0f);
            // The recoil goes to the arm of the hand in use, following the player's main-arm
            // setting.
            shieldArm = HandEquipStateMachine.armOf(player, player.getUsedItemHand());
        } else {
            shieldHit.approach(0.0f, SHIELD_DECAY);
        }
        // Recorded every tick, blocking or not, so the next rise is measured from the current
        // value.
        lastHurtTime = player.hurtTime;
        // The turn since last tick, clamped. Turning 20 degrees per tick, the lag reaches 20 after
        // three ticks (8, 16, 20).
        yawLag.approach(Mth.clamp(player.getYRot() - lastYaw, -MAX_TURN, MAX_TURN), LAG_STEP);
        pitchLag.approach(Mth.clamp(player.getXRot() - lastPitch, -MAX_TURN, MAX_TURN), LAG_STEP);
        lastYaw = player.getYRot();
        lastPitch = player.getXRot();
    }

    /**
     * Watches for landings every frame rather than every tick, so the dip starts on the first frame
     * the player is grounded. Its strength is the height fallen from the jump's peak.
     */
    public void updateLegacyJumpLandingFrame(LocalPlayer player) {
        boolean grounded = player.onGround();
        if (!grounded) {
            // The first airborne frame starts the peak at the take-off height, and later frames
            // keep the highest Y.
            peakY = groundedLastFrame ? player.getY() : Math.max(peakY, player.getY());
        } else if (!groundedLastFrame) {
            // A 1-block drop gives half the dip, 1.25 px; 2 blocks or more give the full 2.5 px.
            // Landing higher than the peak clamps to 0.
            landing.reset(Mth.clamp((float) (peakY - player.getY()) / LANDING_FULL_DROP, 0.0f, 1.0f));
        }
        groundedLastFrame = grounded;
    }

    public float getSprintBlendAlpha() {
        return sprint.current();
    }

    public boolean isSprintSwingActive() {
        return sprint.current() > 0.01f;
    }

    public boolean isFlightPoseActive() {
        return flight.current() > 0.0f;
    }

    public float getFlightPoseBlend() {
        return flight.current();
    }

    /** Body bob shared by both arms: sideways with the stride, down on each footfall, up while airborne. */
    public void applyRootSpaceMotion(Matrix4f world, float partialTicks, HumanoidArm arm, float proceduralWeight) {
        float phase = stride.get(partialTicks) * (float) Math.PI;
        float gait = (walk.get(partialTicks) * WALK_BOB_PX + sprint.get(partialTicks) * SPRINT_BOB_PX) * proceduralWeight;
        // +y is down. |cos| dips twice per stride, once per footfall. The landing dip skips
        // proceduralWeight, so it also shows under keyframe locomotion.
        float y = Math.abs(Mth.cos(phase)) * gait
                - airborne.get(partialTicks) * AIR_LIFT_PX * proceduralWeight
                + landing.get(partialTicks) * LANDING_DIP_PX;
        // The sideways sway runs at half the bob amplitude, one full sway per stride.
        world.translate(Mth.sin(phase) * gait * 0.5f, y, 0.0f);
    }

    /** Recoil of the shield arm after a blocked hit: pushed back toward the player and tipped up. */
    public void applyShieldImpactToRoot(Matrix4f world, float partialTicks, HumanoidArm arm) {
        float hit = shieldHit.get(partialTicks);
        if (arm != shieldArm || hit <= 0.0f) return;
        // +z pushes the arm back toward the player, since -z is forward.
        world.translate(0.0f, 0.0f, hit * SHIELD_PUSH_PX).rotateX((float) Math.toRadians(-SHIELD_TILT_DEG * hit));
    }

    /** Arm swing in opposition: the right arm goes forward while the left goes back. */
    public void applyToMatrix(Matrix4f world, float partialTicks, HumanoidArm arm, float proceduralWeight) {
        float amount = walk.get(partialTicks) * WALK_SWING_DEG + sprint.get(partialTicks) * SPRINT_SWING_DEG;
        float side = arm == HumanoidArm.RIGHT ? 1.0f : -1.0f;
        // Walk and sprint amounts add up while both weights are easing.
        float swing = Mth.sin(stride.get(partialTicks) * (float) Math.PI) * side * amount * proceduralWeight;
        world.rotateX((float) Math.toRadians(swing));
    }

    public void applyCameraYawLagToArm(Matrix4f world, float partialTicks) {
        // This turns against the camera so the arm trails it: 20 degrees per tick of turn gives 3
        // degrees.
        world.rotateY((float) Math.toRadians(-yawLag.get(partialTicks) * LAG_FACTOR));
    }

    public void applyCameraLookToRoot(Matrix4f root, float partialTicks) {
        // Pitch lag goes on the root and yaw lag on the arm, with the same 0.15 fraction.
        root.rotateX((float) Math.toRadians(-pitchLag.get(partialTicks) * LAG_FACTOR));
    }
}
