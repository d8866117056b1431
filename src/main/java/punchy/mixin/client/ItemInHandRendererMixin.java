/*
 * Takes over first-person hand rendering. At the head of submitHandsWithItems it opens a bob
 * context, can cancel the vanilla view bob on the pose stack, and passes drawing to
 * PunchyArmRenderer. Per-hand submitArmWithItem calls are then cancelled unless the equip state
 * machine or the blacklist leaves that hand to vanilla. At return the bob context is closed and
 * any still-active shader hand pass is ended. That shader renderer is looked up by reflection and
 * cached in static fields shared by every call.
 */
package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FirstPersonHandsAndItemsRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import punchy.client.animation.PunchyAnimationManager;
import punchy.client.render.HandRenderBobContext;
import punchy.client.render.PunchyArmRenderer;
import punchy.client.render.UseAnimationSuppressor;
import punchy.client.state.HandEquipStateMachine;
import punchy.client.state.MovementStateMachine;
import punchy.config.PunchyConfig;

@Mixin(FirstPersonHandsAndItemsRenderer.class)
public class ItemInHandRendererMixin {
    /**
     * Fully qualified name resolved with Class.forName, so the flush step does anything only when
     * that class is on the classpath.
     */
    @Unique
    private static final String PUNCHY_IRIS_HAND_RENDERER_CLASS = "net.irisshaders.iris.pathways.HandRenderer";
    /**
     * Filled only by the reflection resolver, and only together with the two Method fields once
     * the singleton lookup returns non-null.
     */
    @Unique
    private static Object punchy$irisHandRendererInstance;
    @Unique
    private static Method punchy$irisHandRendererIsActiveMethod;
    @Unique
    private static Method punchy$irisHandRendererEndRenderMethod;

    /**
     * Head injection, so the pose-stack changes and custom arms happen before any vanilla arm
     * submission in this call. With no player, a non-first-person camera or the mod disabled,
     * vanilla renders as usual.
     */
    @Inject(method = "submitHandsWithItems", at = @At("HEAD"))
    private void punchy$renderFirstPersonModel(
            float partialTicks,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            PlayerRenderState playerRenderState,
            FirstPersonHandsAndItemsRenderState handsAndItemsState,
            CallbackInfo ci) {
        // Called before any early return, so each head call opens the context that the return hook
        // closes.
        HandRenderBobContext.begin();

        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc == null ? null : mc.player;
        if (player == null || mc == null || mc.options == null) {
            return;
        }
        if (!mc.options.getCameraType().isFirstPerson()) {
            return;
        }
        if (!PunchyConfig.isModEnabled()) {
            return;
        }

        // The stack is not pushed or popped here, so the inverse bob stays applied for the custom
        // renderer and for the vanilla arm submissions later in this call.
        if (punchy$shouldSuppressVanillaHandBob(player)) {
            punchy$applyInverseVanillaBob(poseStack);
        }

        // Cast through Object because the mixin class is not statically a subtype of its target.
        FirstPersonHandsAndItemsRenderer renderer = (FirstPersonHandsAndItemsRenderer) (Object) this;
        // Falls back to light value 0 when the render state or its avatar state is absent.
        int combinedLight = playerRenderState == null || playerRenderState.avatarRenderState == null
                ? 0
                : playerRenderState.avatarRenderState.lightCoords;
        PunchyArmRenderer.renderFirstPerson(renderer, player, partialTicks, poseStack, nodeCollector, combinedLight, handsAndItemsState);
    }

    /**
     * require = 0 lets the game load even if this injection point cannot be found; the bob context
     * would then not be ended here.
     */
    @Inject(method = "submitHandsWithItems", at = @At("RETURN"), require = 0)
    private void punchy$ensureIrisHandFlushFallback(
            float partialTicks,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            PlayerRenderState playerRenderState,
            FirstPersonHandsAndItemsRenderState handsAndItemsState,
            CallbackInfo ci) {
        HandRenderBobContext.end();
        punchy$flushIrisHandRendererIfActive();
    }

    /**
     * Cancelling skips the vanilla arm and item for this one hand; returning without cancel lets
     * vanilla draw it.
     */
    @Inject(method = "submitArmWithItem", at = @At("HEAD"), cancellable = true)
    private void punchy$cancelVanillaArms(
            PlayerRenderState playerRenderState,
            FirstPersonHandsAndItemsRenderState handsAndItemsState,
            float partialTick,
            float pitch,
            InteractionHand hand,
            float swingProgress,
            ItemStack item,
            float equippedProgress,
            PoseStack poseStack,
            SubmitNodeCollector nodeCollector,
            int combinedLight,
            CallbackInfo ci) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc == null ? null : mc.player;
        if (mc == null || mc.options == null) {
            return;
        }
        if (!mc.options.getCameraType().isFirstPerson() || player == null) {
            return;
        }
        if (!PunchyConfig.isModEnabled()) {
            return;
        }
        // When vanilla may show this hand and it is the hand in use, use-animation suppression for
        // it is cleared and un-forced, so vanilla plays its own use animation.
        if (HandEquipStateMachine.shouldAllowVanillaHandOut(hand)) {
            if (punchy$isActiveUseHand(player, hand)) {
                UseAnimationSuppressor.clear(hand);
                UseAnimationSuppressor.force(false);
            }
            return;
        }
        // A blacklisted hand normally stays vanilla, except when the animation manager keeps the
        // opposite hand for a dual-handed item; then vanilla is cancelled here as well.
        if (PunchyConfig.isHandBlacklisted(player, hand)) {
            if (PunchyAnimationManager.shouldKeepBlacklistedOppositeHandForDualHanded(mc, hand)) {
                ci.cancel();
                return;
            }
            if (punchy$isActiveUseHand(player, hand)) {
                UseAnimationSuppressor.clear(hand);
                UseAnimationSuppressor.force(false);
            }
            return;
        }

        // Every remaining case is drawn by PunchyArmRenderer, so vanilla must not draw it too.
        ci.cancel();
    }

    private static boolean punchy$isActiveUseHand(LocalPlayer player, InteractionHand hand) {
        return player != null && hand != null && player.isUsingItem() && player.getUsedItemHand() == hand;
    }

    /**
     * Checks run in order: any blacklisted hand returns false, custom walk returns true, disabled
     * sprint swing returns false, and otherwise the sprint blend must exceed 0.001, so an alpha of
     * 0.0005 keeps the vanilla bob.
     */
    private static boolean punchy$shouldSuppressVanillaHandBob(LocalPlayer player) {
        if (player != null
            && (PunchyConfig.isHandBlacklisted(player, InteractionHand.MAIN_HAND)
            || PunchyConfig.isHandBlacklisted(player, InteractionHand.OFF_HAND))) {
            return false;
        }

        if (PunchyConfig.enableCustomWalk()) {
            return true;
        }
        if (!PunchyConfig.enableSprintArmSwing()) {
            return false;
        }
        return MovementStateMachine.get().getSprintBlendAlpha() > 0.001F;
    }

    // Undoes the vanilla view bob using the last sampled walk distance and bob amount.
    private static void punchy$applyInverseVanillaBob(PoseStack poseStack) {
        if (poseStack == null || !HandRenderBobContext.hasBobSample()) {
            return;
        }

        float walkDist = HandRenderBobContext.getLastWalkDist();
        float bob = HandRenderBobContext.getLastBob();
        // Example: walkDist 0.5 and bob 0.1 give phase π/2, so sin 1 and cos 0. That yields an X
        // rotation of about -0.099° (cos(1.37) ≈ 0.199 × 0.1 × 5), a Z rotation of -0.3°, and a
        // translation of (-0.05, 0, 0).
        float phase = walkDist * (float) Math.PI;
        float sin = Mth.sin(phase);
        float cos = Mth.cos(phase);

        poseStack.mulPose(new Matrix4f().rotation(Axis.XP.rotationDegrees(-Math.abs(Mth.cos(phase - 0.2F) * bob) * 5.0F)));
        poseStack.mulPose(new Matrix4f().rotation(Axis.ZP.rotationDegrees(-(sin * bob * 3.0F))));
        poseStack.translate(-(sin * bob * 0.5F), Math.abs(cos * bob), 0.0F);
    }

    /**
     * Main hand is drawn unless the bow/crossbow rules restrict rendering to the off hand.
     */
    private static boolean punchy$shouldRenderMainHand(LocalPlayer player) {
        return !punchy$shouldRestrictToOffHand(player);
    }

    private static boolean punchy$shouldRenderOffHand(LocalPlayer player) {
        return !punchy$shouldRestrictToMainHand(player);
    }

    /**
     * Needs a bow or crossbow in either hand. While a bow or crossbow is used, returns true only
     * if it is in the main hand. While another item is used from the main hand, returns true only
     * if the off hand holds a charged crossbow. When nothing is in use, returns true only if the
     * main hand holds a charged crossbow.
     */
    private static boolean punchy$shouldRestrictToMainHand(LocalPlayer player) {
        ItemStack mainHandItem = player.getMainHandItem();
        ItemStack offhandItem = player.getOffhandItem();
        boolean holdsBow = mainHandItem.is(Items.BOW) || offhandItem.is(Items.BOW);
        boolean holdsCrossbow = mainHandItem.is(Items.CROSSBOW) || offhandItem.is(Items.CROSSBOW);
        if (!holdsBow && !holdsCrossbow) {
            return false;
        }
        if (player.isUsingItem()) {
            ItemStack usedItem = player.getUseItem();
            InteractionHand usedHand = player.getUsedItemHand();
            if (usedItem.is(Items.BOW) || usedItem.is(Items.CROSSBOW)) {
                return usedHand == InteractionHand.MAIN_HAND;
            }
            return usedHand == InteractionHand.MAIN_HAND && punchy$isChargedCrossbow(player.getOffhandItem());
        }
        return punchy$isChargedCrossbow(mainHandItem);
    }

    /**
     * Returns true only while a bow or crossbow is being used from the off hand; every other case
     * returns false.
     */
    private static boolean punchy$shouldRestrictToOffHand(LocalPlayer player) {
        ItemStack mainHandItem = player.getMainHandItem();
        ItemStack offhandItem = player.getOffhandItem();
        boolean holdsBow = mainHandItem.is(Items.BOW) || offhandItem.is(Items.BOW);
        boolean holdsCrossbow = mainHandItem.is(Items.CROSSBOW) || offhandItem.is(Items.CROSSBOW);
        if (!holdsBow && !holdsCrossbow) {
            return false;
        }
        if (player.isUsingItem()) {
            ItemStack usedItem = player.getUseItem();
            InteractionHand usedHand = player.getUsedItemHand();
            if (usedItem.is(Items.BOW) || usedItem.is(Items.CROSSBOW)) {
                return usedHand == InteractionHand.OFF_HAND;
            }
            return false;
        }
        return false;
    }

    private static boolean punchy$isChargedCrossbow(ItemStack item) {
        return item.is(Items.CROSSBOW) && CrossbowItem.isCharged(item);
    }

    // Ends an Iris hand render pass that is still active after the hands were submitted.
    @Unique
    private static void punchy$flushIrisHandRendererIfActive() {
        // Resolution runs on each call until it succeeds once, after which the cached instance and
        // methods are reused.
        if (!punchy$resolveIrisHandRendererReflection()) {
            return;
        }
        try {
            Object instance = punchy$irisHandRendererInstance;
            if (instance == null) {
                return;
            }
            Object activeValue = punchy$irisHandRendererIsActiveMethod.invoke(instance);
            // The pass is ended only if isActive returned a Boolean true; any other value leaves
            // it alone.
            if (!(activeValue instanceof Boolean active) || !active) {
                return;
            }
            punchy$irisHandRendererEndRenderMethod.invoke(instance);
        } catch (Throwable ignored) {
        }
    }

    @Unique
    private static boolean punchy$resolveIrisHandRendererReflection() {
        if (punchy$irisHandRendererInstance != null
            && punchy$irisHandRendererIsActiveMethod != null
            && punchy$irisHandRendererEndRenderMethod != null) {
            return true;
        }
        try {
            Class<?> handRendererClass = Class.forName(PUNCHY_IRIS_HAND_RENDERER_CLASS);
            Field instanceField = handRendererClass.getField("INSTANCE");
            Object instance = instanceField.get(null);
            Method isActive = handRendererClass.getMethod("isActive");
            Method endRender = handRendererClass.getMethod("endRender");
            if (instance == null) {
                return false;
            }
            punchy$irisHandRendererInstance = instance;
            punchy$irisHandRendererIsActiveMethod = isActive;
            punchy$irisHandRendererEndRenderMethod = endRender;
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }
}
