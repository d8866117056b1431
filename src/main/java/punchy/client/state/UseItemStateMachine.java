package punchy.client.state;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Items;

import punchy.client.animation.data.AnimationClip;
import punchy.client.animation.PunchyAnimationManager;

/**
 * Item use the mod animates itself. Blowing a goat horn starts the mod's {@code goat_horn} clip on the
 * using arm; while that clip plays the hand is not drawn as "using", so vanilla's raised-horn pose does
 * not stack on it. Without such a clip the vanilla pose stays.
 */
public final class UseItemStateMachine {
    private static final String HORN_CLIP = "goat_horn";

    private static boolean wasBlowingHorn;

    private UseItemStateMachine() {}

    public static void tick(LocalPlayer player) {
        boolean blowing = player.isUsingItem() && player.getUseItem().is(Items.GOAT_HORN);
        // Only the first tick of a blow starts the clip, so holding the horn does not restart it
        // each tick.
        if (blowing && !wasBlowingHorn) {
            PunchyAnimationManager.play(HORN_CLIP, HandEquipStateMachine.armOf(player, player.getUsedItemHand()),
                    player.getUseItem());
        }
        wasBlowingHorn = blowing;
    }

    public static boolean shouldMaskVanillaHornUse(LocalPlayer player, InteractionHand hand) {
        // Masking applies only to the hand that is blowing the horn. The other hand and other
        // items keep vanilla's use drawing.
        if (!player.isUsingItem() || player.getUsedItemHand() != hand || !player.getUseItem().is(Items.GOAT_HORN)) {
            return false;
        }
        AnimationClip clip = PunchyAnimationManager.POSE_HANDLER.getCurrentClip();
        // Once the clip ends, another clip replaces it, or it plays on the other arm, vanilla's
        // raised-horn pose comes back.
        return PunchyAnimationManager.POSE_HANDLER.isPlaying()
                && PunchyAnimationManager.isClipNamed(clip, HORN_CLIP)
                && PunchyAnimationManager.POSE_HANDLER.getActiveArm() == HandEquipStateMachine.armOf(player, hand);
    }
}
