package punchy.client.bedrockitems;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;

import static punchy.client.bedrockitems.BedrockAxolPhysicsStateMachine.settle;

/**
 * How a held pufferfish (or any bone with creature physics) reacts to the player's motion, for one
 * arm. Each client tick reads the player's vertical motion and turning and eases three weights:
 * falling (nose up), a landing impact that decays (nose down, puffs the body up) and a sideways
 * sway from turning. The renderer samples the result as a feedback pose.
 */
public final class BedrockPufferPhysicsStateMachine {

    /** Downward speed (blocks per tick) that counts as a full fall or a full impact. */
    private static final float FULL_FALL_SPEED = 0.8F;

    /**
     * The body's feedback: pitch in degrees (positive on impact, negative while falling), roll in
     * degrees, translation in model pixels, body scale (inflation) and a 0..1 fin lift.
     */
    public record FeedbackPose(float pitchDeg, float rollDeg, float translateXUnits, float translateYUnits,
                               float translateZUnits, float scaleX, float scaleY, float scaleZ, float finLift) {

        public boolean isIdentity() {
            return pitchDeg == 0.0F && rollDeg == 0.0F && translateXUnits == 0.0F && translateYUnits == 0.0F
                    && translateZUnits == 0.0F && scaleX == 1.0F && scaleY == 1.0F && scaleZ == 1.0F && finLift == 0.0F;
        }
    }

    private float fall;
    private float impact;
    private float puff;
    private float sway;
    private float prevFall;
    private float prevImpact;
    private float prevPuff;
    private float prevSway;
    private boolean wasOnGround = true;
    private float lastFallSpeed;

    /**
     * Saves the current weights before changing them, so sample() can blend from the last tick to
     * this one.
     */
    void tick(LocalPlayer player) {
        prevFall = fall;
        prevImpact = impact;
        prevPuff = puff;
        prevSway = sway;
        // Only downward speed counts; rising and standing both read as 0.
        float fallSpeed = player.onGround() ? 0.0F : (float) Math.max(0.0, -player.getDeltaMovement().y);
        // Eases 35% of the way to the target each tick; a full fall from rest gives 0.35, then
        // 0.58, then 0.73.
        fall = settle(fall + (Mth.clamp(fallSpeed / FULL_FALL_SPEED, 0.0F, 1.0F) - fall) * 0.35F);
        // A landing hits as hard as the last airborne tick fell; the hit then dies away.
        if (player.onGround() && !wasOnGround) {
            // Uses max so a second landing while a hit is still fading never weakens it. A last
            // fall of 0.4 blocks per tick gives an impact of 0.5.
            impact = Math.max(impact, Mth.clamp(lastFallSpeed / FULL_FALL_SPEED, 0.0F, 1.0F));
        } else {
            // Loses a quarter per tick: 1.0, 0.75, 0.56.
            impact = settle(impact * 0.75F);
        }
        // The fish puffs up with the hit and deflates more slowly.
        puff = settle(Math.max(puff * 0.92F, impact));
        // Wrapping keeps a turn across the -180/180 seam small; a turn of 30 degrees in one tick
        // is full sway.
        float turn = Mth.wrapDegrees(player.getYRot() - player.yRotO);
        sway = settle(sway + (Mth.clamp(turn / 30.0F, -1.0F, 1.0F) - sway) * 0.3F);
        // Stored after the landing check, so on the landing tick, where fallSpeed is 0, the hit
        // still uses the last airborne speed.
        lastFallSpeed = fallSpeed;
        wasOnGround = player.onGround();
    }

    FeedbackPose sample(float partialTicks) {
        float f = Mth.lerp(partialTicks, prevFall, fall);
        float i = Mth.lerp(partialTicks, prevImpact, impact);
        float p = Mth.lerp(partialTicks, prevPuff, puff);
        float s = Mth.lerp(partialTicks, prevSway, sway);
        // Full impact pitches +20 degrees and a full fall -15; puff 1 scales the body to 1.25,
        // 1.2, 1.25.
        return new FeedbackPose(i * 20.0F - f * 15.0F, s * 12.0F, s * 0.5F, f - i * 0.8F, i * 0.5F,
                1.0F + 0.25F * p, 1.0F + 0.2F * p, 1.0F + 0.25F * p, Math.max(f, p));
    }
}
