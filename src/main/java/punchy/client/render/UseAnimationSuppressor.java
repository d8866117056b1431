package punchy.client.render;

import java.util.EnumSet;

import net.minecraft.world.InteractionHand;

/**
 * Makes item models resolve as if the held item were not in use (no bow pull, no blocking shield,
 * no raised trident), so the resting display transform comes back while the mod animates the use
 * itself. The suppression is per hand: {@link #force} sets it for both hands, {@link #clear} lifts
 * it from one hand so the game's own use pose shows there. The "using item" model condition asks
 * {@link #isSuppressed} for the hand the item is used in.
 */
public final class UseAnimationSuppressor {
    /**
     * One static set shared by every caller. force(false) by one caller also lifts another's
     * suppression, hence the save-and-restore.
     */
    private static final EnumSet<InteractionHand> SUPPRESSED = EnumSet.noneOf(InteractionHand.class);

    private UseAnimationSuppressor() {
    }

    /** True while either hand is suppressed; callers save this and restore it with {@link #force}. */
    public static boolean isForced() {
        return !SUPPRESSED.isEmpty();
    }

    public static void force(boolean forced) {
        if (forced) {
            SUPPRESSED.addAll(EnumSet.allOf(InteractionHand.class));
        } else {
            // Clears both hands, including one that clear() had already lifted.
            SUPPRESSED.clear();
        }
    }

    public static void clear(InteractionHand hand) {
        // Removing a hand that is not suppressed does nothing.
        SUPPRESSED.remove(hand);
    }

    public static boolean isSuppressed(InteractionHand hand) {
        return SUPPRESSED.contains(hand);
    }
}
