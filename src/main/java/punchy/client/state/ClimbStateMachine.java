package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;

/**
 * Climbing a ladder, vine or scaffolding. While the player climbs, and for a few ticks after, the climb
 * pose has the arms to itself: the swim overlay is kept off so the two do not fight while one swaps
 * for the other (climbing out of water, or dropping back in).
 */
public final class ClimbStateMachine {
    /** Ticks the swim overlay stays off after climbing ends, while the climb pose blends out. */
    private static final int SWAP_HOLD_TICKS = 6;

    private static int swapTicks;

    private ClimbStateMachine() {}

    public static void tick(LocalPlayer player) {
        // At the foot of a ladder the player is on a climbable block but grounded, so the swim
        // overlay is not held off.
        boolean climbing = player.onClimbable() && !player.onGround();
        // Re-armed to 6 on every climbing tick, so the hold counts from the last one.
        swapTicks = climbing ? SWAP_HOLD_TICKS : Math.max(0, swapTicks - 1);
    }

    public static boolean shouldSuppressSwimForSwap() {
        return swapTicks > 0;
    }
}
