package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;

/**
 * Fall lag for big held models (boats, rafts): while the player falls, the model trails upwards
 * behind the hand, and after landing it drops back. One lag value per hand, eased over game time.
 */
public final class InHandFallPhysics {
    // Falling speed (blocks/tick) that gives the full lag of 1; the lag follows its target with
    // this rate per tick, so it builds up over a few ticks instead of jumping.
    private static final float FULL_LAG_SPEED = 1.5F;
    private static final float FOLLOW_RATE = 0.25F;
    // Below this falling speed the player is only stepping down or standing (gravity alone gives
    // about 0.08 per tick on the ground).
    private static final float FALL_START_SPEED = 0.1F;

    private static final EnumMap<InteractionHand, Lag> LAGS = new EnumMap<>(InteractionHand.class);

    private InHandFallPhysics() {
    }

    /**
     * Advances the hand's lag to the current frame and returns it, 0 at rest up to 1 while falling
     * fast. Time is the player's tick count plus the frame's partial tick.
     */
    public static float update(LocalPlayer player, InteractionHand hand) {
        // Lags are kept per hand and never removed; a NaN last time marks a fresh one.
        Lag lag = LAGS.computeIfAbsent(hand, h -> new Lag());
        float time = player.tickCount + Minecraft.getInstance().getDeltaTracker().getGameTimeDeltaPartialTick(true);
        // The first frame, a frame from before a world change and long pauses do not step the lag.
        float dt = Float.isNaN(lag.lastTime) ? 0.0F : Math.max(0.0F, Math.min(time - lag.lastTime, 5.0F));
        lag.lastTime = time;
        // Negated, so falling is positive; rising gives a negative speed and a zero target.
        float fallSpeed = (float) -player.getDeltaMovement().y;
        float target = player.onGround() || fallSpeed < FALL_START_SPEED
                ? 0.0F
                : Math.min(1.0F, (fallSpeed - FALL_START_SPEED) / FULL_LAG_SPEED);
        // Frame-rate independent easing: 25% of the gap closes per tick, so over dt = 2 ticks 1 -
        // 0.75² = 43.75% closes.
        lag.value += (target - lag.value) * (1.0F - (float) Math.pow(1.0F - FOLLOW_RATE, dt));
        return lag.value;
    }

    private static final class Lag {
        float value;
        float lastTime = Float.NaN;
    }
}
