package punchy.client.bedrockitems;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

/**
 * How a held axolotl reacts to the player's motion, for one arm. Each client tick reads the
 * player's vertical motion, walking speed, turning and look pitch and eases the weights of: a
 * fall (lifts and tips the body back), a landing (a punch that squashes it and a wave that wobbles
 * the legs), a walk (rhythmic pitch), a sway from turning and the arm raise of looking up (the legs
 * splay). The renderer samples the result as a feedback pose.
 */
public final class BedrockAxolPhysicsStateMachine {

    /** Downward speed (blocks per tick) that counts as a full fall or a full landing. */
    private static final float FULL_FALL_SPEED = 0.8F;
    /** Horizontal speed (blocks per tick) of a full walk. */
    private static final float FULL_WALK_SPEED = 0.2F;

    /**
     * The feedback: {@code impactWave} -1..1 and {@code armRaiseGate}, {@code landingPunch} 0..1;
     * angles in degrees; translations and the high-fall lift in model pixels; scale about 1.
     */
    public record FeedbackPose(float impactWave, float armRaiseGate, float landingPunch, float walkPitchDeg,
                               float translateXUnits, float translateYUnits, float translateZUnits,
                               float highFallLiftUnits, float pitchDeg, float rollDeg,
                               float scaleX, float scaleY, float scaleZ) {

        public boolean isIdentity() {
            return impactWave == 0.0F && armRaiseGate == 0.0F && landingPunch == 0.0F && walkPitchDeg == 0.0F
                    && translateXUnits == 0.0F && translateYUnits == 0.0F && translateZUnits == 0.0F
                    && highFallLiftUnits == 0.0F && pitchDeg == 0.0F && rollDeg == 0.0F
                    && scaleX == 1.0F && scaleY == 1.0F && scaleZ == 1.0F;
        }
    }

    /**
     * Per-tick weights. prev keeps the previous tick's values so sample can interpolate within a
     * frame.
     */
    private final float[] now = new float[6];
    private final float[] prev = new float[6];
    private static final int FALL = 0, PUNCH = 1, WALK = 2, SWAY = 3, RAISE = 4, PHASE = 5;
    private boolean wasOnGround = true;
    private float lastFallSpeed;

    void tick(LocalPlayer player) {
        // prev must be copied before now changes; this assumes exactly one call per client tick.
        System.arraycopy(now, 0, prev, 0, now.length);
        boolean onGround = player.onGround();
        double dx = player.getDeltaMovement().x;
        double dz = player.getDeltaMovement().z;
        float fallSpeed = onGround ? 0.0F : (float) Math.max(0.0, -player.getDeltaMovement().y);
        // Eases 35% of the way to the target each tick. Falling at 0.4 blocks per tick targets 0.5
        // and reaches 0.175 after one tick from rest.
        now[FALL] = settle(now[FALL] + (Mth.clamp(fallSpeed / FULL_FALL_SPEED, 0.0F, 1.0F) - now[FALL]) * 0.35F);
        // A landing punches as hard as the last airborne tick fell, then dies away; the wave
        // restarts its phase at the landing.
        if (onGround && !wasOnGround) {
            // lastFallSpeed is needed because on the landing tick itself fallSpeed is already 0.
            now[PUNCH] = Math.max(now[PUNCH], Mth.clamp(lastFallSpeed / FULL_FALL_SPEED, 0.0F, 1.0F));
            // prev is reset too, so the interpolated phase does not sweep back from its old value.
            now[PHASE] = prev[PHASE] = 0.0F;
        } else {
            // A full punch decays by 0.8 per tick and settles to 0 after about 31 ticks.
            now[PUNCH] = settle(now[PUNCH] * 0.8F);
            now[PHASE] += 1.0F;
        }
        float walkTarget = onGround ? Mth.clamp((float) Math.sqrt(dx * dx + dz * dz) / FULL_WALK_SPEED, 0.0F, 1.0F) : 0.0F;
        now[WALK] = settle(now[WALK] + (walkTarget - now[WALK]) * 0.3F);
        // wrapDegrees keeps a turn across the ±180 seam small; 30 degrees in one tick is a full
        // sway.
        float turn = Mth.wrapDegrees(player.getYRot() - player.yRotO);
        now[SWAY] = settle(now[SWAY] + (Mth.clamp(turn / 30.0F, -1.0F, 1.0F) - now[SWAY]) * 0.3F);
        // Looking up (negative pitch) raises the arm that holds the bucket.
        now[RAISE] = settle(now[RAISE] + (Mth.clamp(-player.getXRot() / 45.0F, 0.0F, 1.0F) - now[RAISE]) * 0.25F);
        lastFallSpeed = fallSpeed;
        wasOnGround = onGround;
    }

    FeedbackPose sample(float partialTicks) {
        float fall = Mth.lerp(partialTicks, prev[FALL], now[FALL]);
        float punch = Mth.lerp(partialTicks, prev[PUNCH], now[PUNCH]);
        float walk = Mth.lerp(partialTicks, prev[WALK], now[WALK]);
        float sway = Mth.lerp(partialTicks, prev[SWAY], now[SWAY]);
        float raise = Mth.lerp(partialTicks, prev[RAISE], now[RAISE]);
        float phase = Mth.lerp(partialTicks, prev[PHASE], now[PHASE]);
        // The walk rocks at about one step per 9.5 ticks; the wave rings at the landing's strength.
        float walkPitch = walk == 0.0F ? 0.0F : Mth.sin(phase * 0.66F) * 6.0F * walk;
        float wave = punch == 0.0F ? 0.0F : Mth.sin(phase * 1.3F) * punch;
        // Only the upper half of the fall weight lifts: fall 1.0 gives 1.5 pixels.
        float highFallLift = Math.max(0.0F, fall - 0.5F) * 3.0F;
        // At full punch the scales are 1.08, 0.88 and 1.08: flatter and wider.
        return new FeedbackPose(wave, raise, punch, walkPitch, sway * 0.4F, -punch * 0.6F, fall * 0.4F, highFallLift,
                punch * 18.0F - fall * 12.0F, sway * 10.0F, 1.0F + 0.08F * punch, 1.0F - 0.12F * punch, 1.0F + 0.08F * punch);
    }

    /** Weights this close to rest count as rest, so the pose can become the identity again. */
    static float settle(float value) {
        // Multiplicative easing never reaches 0 by itself; without this cut, isIdentity would stay
        // false.
        return Math.abs(value) < 1.0e-3F ? 0.0F : value;
    }
}
