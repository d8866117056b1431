package punchy.client.state;

import java.util.EnumMap;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemStack;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.animation.PoseHandler;

/**
 * Runs the equip animations. When the item in a hand changes, that arm plays {@code hand_out} with the
 * old item, then {@code hand_in} with the new one; the visual stack of the hand lags the real one until
 * hand_out ends. One hand cycles at a time (both share the pose handler), main hand first; the other
 * hand waits. An empty off hand is not drawn, so an item arriving there skips the hand_out, and an item
 * leaving it gets no hand_in.
 */
public final class HandEquipStateMachine {
    private static final String HAND_IN = "hand_in";
    private static final String HAND_OUT = "hand_out";
    /**
     * Length of a phase that has no clip to play, about as long as vanilla's own lowering, which is
     * drawn meanwhile for a hand_out.
     */
    private static final int NO_CLIP_TICKS = 4;

    /**
     * The stack drawn per hand, which lags the real one through a hand_out. Both hands are filled
     * on a player's first tick, so lookups after that never see null.
     */
    private static final EnumMap<InteractionHand, ItemStack> SHOWN = new EnumMap<>(InteractionHand.class);
    private static LocalPlayer tracked;
    private static InteractionHand activeHand;
    private static String activeType;
    /** Whether the animation manager had a clip for the running phase. */
    private static boolean hasClip;
    private static int phaseTicks;
    /**
     * Set when a flight-landing hand_out could not start at once. It forces an off-hand hand_out
     * even though the item did not change.
     */
    private static boolean landingHandOutQueued;

    private HandEquipStateMachine() {}

    public static void tick(LocalPlayer player) {
        // A new player (joining, respawning) starts with its items shown, with no equip animation.
        if (player != tracked) {
            tracked = player;
            activeHand = null;
            activeType = null;
            landingHandOutQueued = false;
            for (InteractionHand hand : InteractionHand.values()) {
                SHOWN.put(hand, player.getItemInHand(hand));
            }
            return;
        }
        // Outside its cycle a hand follows count and damage changes of the same item at once.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack real = player.getItemInHand(hand);
            // is() compares the item type only. The active hand is skipped so the look frozen for
            // its hand_out is kept.
            if (hand != activeHand && real.is(SHOWN.get(hand).getItem())) {
                SHOWN.put(hand, real);
            }
        }
        if (activeHand != null) {
            phaseTicks++;
            // With a clip, the phase ends when the clip stops or another clip replaces it. Without
            // one it lasts NO_CLIP_TICKS.
            if (hasClip ? !isClipPlaying(activeType) : phaseTicks >= NO_CLIP_TICKS) {
                finishPhase(player);
            }
        }
        // This is not an else: once a phase ends, the next cycle, or the waiting hand, starts in
        // the same tick.
        if (activeHand == null) {
            startNextCycle(player);
        }
    }

    private static void finishPhase(LocalPlayer player) {
        InteractionHand hand = activeHand;
        boolean handOutEnded = HAND_OUT.equals(activeType);
        activeHand = null;
        activeType = null;
        // A finished hand_in ends the cycle; only a hand_out leads on to a hand_in.
        if (!handOutEnded) return;
        // The newest item is shown from here on; an off hand left empty has nothing to bring in.
        ItemStack real = player.getItemInHand(hand);
        SHOWN.put(hand, real);
        if (hand == InteractionHand.MAIN_HAND || !real.isEmpty()) {
            start(player, hand, HAND_IN);
        }
    }

    private static void startNextCycle(LocalPlayer player) {
        // The main hand is checked first (enum order), and at most one hand starts per call; the
        // other waits for a later tick.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack real = player.getItemInHand(hand);
            ItemStack shown = SHOWN.get(hand);
            boolean landing = hand == InteractionHand.OFF_HAND && landingHandOutQueued;
            // The same item type means nothing to animate, unless a landing hand_out is queued for
            // the off hand.
            if (!landing && real.is(shown.getItem())) continue;
            // The queued request is used once, when its hand_out starts.
            if (landing) landingHandOutQueued = false;
            // The empty off hand was not drawn, so the arriving item goes straight to hand_in.
            if (hand == InteractionHand.OFF_HAND && shown.isEmpty() && !landing) {
                SHOWN.put(hand, real);
                start(player, hand, HAND_IN);
            } else {
                // The old look is frozen for the hand_out, even if the real stack object changes.
                SHOWN.put(hand, shown.copy());
                start(player, hand, HAND_OUT);
            }
            return;
        }
    }

    private static void start(LocalPlayer player, InteractionHand hand, String type) {
        activeHand = hand;
        activeType = type;
        phaseTicks = 0;
        // The clip gets the shown stack: the old item for a hand_out, the new one for a hand_in.
        hasClip = PunchyAnimationManager.play(type, armOf(player, hand), SHOWN.get(hand));
    }

    private static boolean isClipPlaying(String type) {
        PoseHandler handler = PunchyAnimationManager.POSE_HANDLER;
        // A different clip now playing counts as the phase's clip having ended.
        return handler.isPlaying() && PunchyAnimationManager.isClipNamed(handler.getCurrentClip(), type);
    }

    public static HumanoidArm armOf(LocalPlayer player, InteractionHand hand) {
        return hand == InteractionHand.MAIN_HAND ? player.getMainArm() : player.getMainArm().getOpposite();
    }

    public static ItemStack getVisualOffhandStack(LocalPlayer player) {
        // Other players get their real off-hand item; only the tracked player's lags.
        return player == tracked ? SHOWN.get(InteractionHand.OFF_HAND) : player.getOffhandItem();
    }

    /** "hand_in" or "hand_out" while a cycle runs, else null. */
    public static String getActiveType() {
        return activeType;
    }

    public static boolean isMainHandEquipCycleInProgress() {
        return activeHand == InteractionHand.MAIN_HAND;
    }

    public static boolean isOffhandEquipTransitionActive() {
        return activeHand == InteractionHand.OFF_HAND;
    }

    public static boolean shouldTreatHandOutActive() {
        return HAND_OUT.equals(activeType);
    }

    /** An item leaving the off hand: its arm stays drawn, empty or not, until the hand_out ends. */
    public static boolean shouldKeepOffhandVisibleUntilHandOutEnds() {
        // activeHand is only set once a player is tracked, so tracked is non-null past the first
        // check.
        return activeHand == InteractionHand.OFF_HAND && HAND_OUT.equals(activeType)
                && tracked.getOffhandItem().isEmpty();
    }

    /**
     * An item arrived in the empty off hand but its cycle has not begun (the next tick starts it, or the
     * main hand's cycle still runs): hidden, so it does not pop in before its hand_in.
     */
    public static boolean shouldHideIncomingOffhandUntilHandInStarts(LocalPlayer player) {
        // An empty shown stack with an item in the real hand means its hand_in has not begun.
        // SHOWN is updated just as the hand_in starts.
        return player == tracked && activeHand != InteractionHand.OFF_HAND
                && !player.getOffhandItem().isEmpty() && SHOWN.get(InteractionHand.OFF_HAND).isEmpty();
    }

    /**
     * While a hand_out has no clip of the mod playing it, vanilla draws that hand and its own lowering
     * instead, so the old item still leaves visibly.
     */
    public static boolean shouldAllowVanillaHandOut(InteractionHand hand) {
        return activeHand == hand && HAND_OUT.equals(activeType) && !hasClip;
    }

    /**
     * After an elytra landing the empty off hand, drawn during flight, leaves through a hand_out: at
     * once when no cycle runs, else after the running one.
     */
    public static void requestFlightOffhandLandingHide(LocalPlayer player) {
        // A request for a player not yet tracked is queued, and the reset on that player's first
        // tick clears it.
        if (activeHand == null && player == tracked) {
            start(player, InteractionHand.OFF_HAND, HAND_OUT);
        } else {
            landingHandOutQueued = true;
        }
    }
}
