package punchy.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.bedrockitems.BedrockItemSystem;
import punchy.client.input.AnimationKeybinds;
import punchy.client.model.SimpleBedrockGeo;
import punchy.client.state.ClimbStateMachine;
import punchy.client.state.CrawlStateMachine;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.HorseRidingStateMachine;
import punchy.client.state.KeyframeLocomotionStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.client.state.MudStateMachine;
import punchy.client.state.SweatStateMachine;
import punchy.client.state.UseItemStateMachine;
import punchy.client.state.WalkOnWaterStateMachine;
import punchy.config.PunchyConfig;
import punchy.config.PunchyTuningConfig;
import punchy.platform.Services;

/**
 * The client side of the mod: registers the key bindings, the client tick and the reload listeners
 * through {@link Services#CLIENT}, and owns the locomotion state machines the arm renderer reads.
 */
public final class PunchyClient {
    /**
     * One instance each, shared by the client tick and the renderer through the getters below.
     */
    private static final WalkOnWaterStateMachine WALK_ON_WATER = new WalkOnWaterStateMachine();
    private static final HorseRidingStateMachine HORSE_RIDING = new HorseRidingStateMachine();
    private static final KeyframeLocomotionStateMachine KEYFRAME_LOCOMOTION = new KeyframeLocomotionStateMachine();
    private static final CrawlStateMachine CRAWL = new CrawlStateMachine();

    private PunchyClient() {}

    public static void init() {
        // The settings come first: everything registered below reads them.
        PunchyConfig.load();
        AnimationKeybinds.register();
        Services.CLIENT.registerClientTickEnd(PunchyClient::onClientTick);
        // Listeners run in registration order on each reload: geo, clips, tuning, item definitions.
        Services.CLIENT.registerReloadListener(id("player_geo"), SimpleBedrockGeo::reload);
        Services.CLIENT.registerReloadListener(id("animations"), PunchyAnimationManager::reload);
        Services.CLIENT.registerReloadListener(id("tuning"), PunchyTuningConfig::reload);
        // A lambda, so that BedrockItemSystem.get() is resolved on every reload.
        Services.CLIENT.registerReloadListener(id("bedrock_items"), rm -> BedrockItemSystem.get().reload(rm));
    }

    private static Identifier id(String name) {
        return Identifier.fromNamespaceAndPath("punchy", name);
    }

    /**
     * The machines read the player first, so clips they request (equip, horn) start in the animation
     * manager's tick right after, before the next frame.
     */
    private static void onClientTick(Minecraft client) {
        // The player is null with no world loaded; the machines are skipped but the animation
        // manager still ticks.
        LocalPlayer player = client.player;
        if (player != null) {
            MovementStateMachine.get().tick(player);
            KEYFRAME_LOCOMOTION.tick(player);
            WALK_ON_WATER.tick(player);
            HORSE_RIDING.tick(player);
            CRAWL.tick(player);
            ClimbStateMachine.tick(player);
            MudStateMachine.tick(player);
            SweatStateMachine.tick(player);
            HandEquipStateMachine.tick(player);
            UseItemStateMachine.tick(player);
        }
        // This runs outside the null check, so playing clips keep advancing and fading without a
        // player.
        PunchyAnimationManager.tick(client);
    }

    public static WalkOnWaterStateMachine getWalkOnWaterStateMachine() {
        return WALK_ON_WATER;
    }

    public static HorseRidingStateMachine getHorseRidingStateMachine() {
        return HORSE_RIDING;
    }

    public static KeyframeLocomotionStateMachine getKeyframeLocomotionStateMachine() {
        return KEYFRAME_LOCOMOTION;
    }

    public static CrawlStateMachine getCrawlStateMachine() {
        return CRAWL;
    }

    /**
     * Vanilla's main-hand-only rule: the off hand is not drawn while the main hand draws a bow or
     * crossbow, or uses anything with a charged crossbow in the off hand, or, using nothing, holds a
     * charged crossbow ready to fire.
     */
    public static boolean shouldSuppressOffhandRender(LocalPlayer player) {
        ItemStack main = player.getMainHandItem();
        ItemStack off = player.getOffhandItem();
        // Quick exit: the rule only concerns bows and crossbows in either hand.
        if (!main.is(Items.BOW) && !off.is(Items.BOW) && !main.is(Items.CROSSBOW) && !off.is(Items.CROSSBOW)) {
            return false;
        }
        if (player.isUsingItem()) {
            // Using an item in the off hand never hides the off hand.
            if (player.getUsedItemHand() != InteractionHand.MAIN_HAND) return false;
            ItemStack used = player.getUseItem();
            return used.is(Items.BOW) || used.is(Items.CROSSBOW) || isChargedCrossbow(off);
        }
        // When no item is in use, only a charged crossbow in the main hand hides the off hand.
        return isChargedCrossbow(main);
    }

    private static boolean isChargedCrossbow(ItemStack stack) {
        return stack.is(Items.CROSSBOW) && CrossbowItem.isCharged(stack);
    }
}
