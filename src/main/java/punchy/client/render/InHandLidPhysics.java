package punchy.client.render;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;

/**
 * Chest lids on held chests and chest boats: the air pushes a lid open while the player falls, and
 * it drops shut again once the fall stops. Callers keep the per-hand openness and the time of its
 * last update in their own maps, so each model kind animates on its own.
 */
public final class InHandLidPhysics {
    // Falling speed (blocks/tick) where the lid starts to lift, and the extra speed that opens it
    // fully.
    private static final float FALL_START_SPEED = 0.1F;
    private static final float FULL_OPEN_SPEED = 0.8F;
    // Rates per second: the lid lifts against its weight more slowly than gravity shuts it.
    private static final float OPEN_RATE = 6.0F;
    private static final float CLOSE_RATE = 12.0F;
    // Longer gaps (a paused game, the first frame after a while) step the lid only this far.
    private static final float MAX_STEP_SECONDS = 0.25F;

    private InHandLidPhysics() {
    }

    /** Openness the lid moves towards: 0 on the ground or when barely falling, 1 in a fast fall. */
    public static float computeFallTarget(LocalPlayer player) {
        if (player.onGround()) {
            return 0.0F;
        }
        float fallSpeed = (float) -player.getDeltaMovement().y;
        // Falling 0.5 blocks/tick gives (0.5 - 0.1) / 0.8 = 0.5 open; 0.9 or faster opens fully;
        // rising clamps to 0.
        return Mth.clamp((fallSpeed - FALL_START_SPEED) / FULL_OPEN_SPEED, 0.0F, 1.0F);
    }

    /**
     * Moves the hand's lid towards {@code target} by the real time passed since its last update and
     * returns the new openness (0 closed, 1 open). The first update of a hand only records the time.
     */
    public static float updateLid(EnumMap<InteractionHand, Float> open, EnumMap<InteractionHand, Long> lastUpdate,
                                  InteractionHand hand, float target) {
        long now = System.nanoTime();
        // put returns the previous time: null on a hand's first update, which then steps zero
        // seconds.
        Long last = lastUpdate.put(hand, now);
        float current = open.getOrDefault(hand, 0.0F);
        // nanoTime differences measure real time, so the lid keeps its pace whatever the tick
        // rate.
        float seconds = last == null ? 0.0F : Math.min((now - last) / 1.0E9F, MAX_STEP_SECONDS);
        // Compared with the current openness: lifting uses 6 per second, shutting 12.
        float rate = target > current ? OPEN_RATE : CLOSE_RATE;
        // Exponential approach that never overshoots: at 6 per second over 0.1 s, 1 - e^-0.6 ≈ 45%
        // of the gap closes.
        current += (target - current) * (1.0F - (float) Math.exp(-rate * seconds));
        open.put(hand, current);
        return current;
    }
}
