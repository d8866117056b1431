// Stand-in for Minecraft's FirstPersonHandsAndItemsRenderer (the first-person hand pass): per hand, the bare
// main arm, a map or the held item, as in the game; the mod's mixin hooks these methods by name.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.player.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.player.AvatarRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.FirstPersonHandsAndItemsRenderState;
import net.minecraft.client.renderer.state.level.PlayerRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

public class FirstPersonHandsAndItemsRenderer {
    private final EntityRenderDispatcher entityRenderDispatcher;
    private final ItemModelResolver itemModelResolver;

    public FirstPersonHandsAndItemsRenderer(EntityRenderDispatcher entityRenderDispatcher, ItemModelResolver itemModelResolver) {
        this.entityRenderDispatcher = entityRenderDispatcher;
        this.itemModelResolver = itemModelResolver;
    }

    /** Main hand, then off hand, each with the local player's item in it. */
    public void submitHandsWithItems(float partialTicks, PoseStack poseStack, SubmitNodeCollector collector,
                                     PlayerRenderState playerRenderState, FirstPersonHandsAndItemsRenderState state) {
        LocalPlayer player = Minecraft.getInstance().player;
        int light = playerRenderState.avatarRenderState.lightCoords;
        for (InteractionHand hand : InteractionHand.values()) {
            boolean mainHand = hand == InteractionHand.MAIN_HAND;
            // The partialTick, pitch and swingProgress handed on here go no further than
            // submitArmWithItem, so the arm and item never sway or swing; the game's hand renderer
            // uses these values to animate them.
            submitArmWithItem(playerRenderState, state, partialTicks, player.getXRot(), hand,
                    hand == state.swingingHand ? state.swingProgress : 0.0F,
                    mainHand ? player.getMainHandItem() : player.getOffhandItem(),
                    mainHand ? state.mainHandEquippedProgress : state.offHandEquippedProgress,
                    poseStack, collector, light);
        }
    }

    private void submitArmWithItem(PlayerRenderState playerRenderState, FirstPersonHandsAndItemsRenderState state,
                                   float partialTick, float pitch, InteractionHand hand, float swingProgress,
                                   ItemStack item, float equippedProgress, PoseStack poseStack,
                                   SubmitNodeCollector collector, int combinedLight) {
        LocalPlayer player = Minecraft.getInstance().player;
        boolean mainHand = hand == InteractionHand.MAIN_HAND;
        HumanoidArm arm = mainHand ? player.getMainArm() : player.getMainArm().getOpposite();
        float side = arm == HumanoidArm.RIGHT ? 1.0F : -1.0F;
        poseStack.pushPose();
        if (item.isEmpty()) {
            // Like the game, only the main hand shows a bare arm.
            if (mainHand) {
                poseStack.translate(side * 0.64F, -0.6F - equippedProgress * 0.6F, -0.72F);
                submitVanillaArm(player, arm, poseStack, collector, combinedLight);
            }
        } else if (item.get(DataComponents.MAP_ID) != null) {
            // mainHand and state are passed on but never read, so a map sits at one centred spot
            // whichever hand holds it; the game draws a one-handed map at its hand's side and
            // centres only a map held in both hands.
            renderMap(poseStack, collector, combinedLight, item, mainHand, state);
        } else {
            // The game's item arm transform: to the hand's side, lowered while re-equipping.
            poseStack.translate(side * 0.56F, -0.52F - equippedProgress * 0.6F, -0.72F);
            ItemStackRenderState itemState = new ItemStackRenderState();
            itemModelResolver.updateForLiving(itemState, item,
                    arm == HumanoidArm.RIGHT ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND,
                    player);
            itemState.submit(poseStack, collector, combinedLight, OverlayTexture.NO_OVERLAY, 0);
        }
        poseStack.popPose();
    }

    /** The player renderer's own arm with the skin; the stand-in storage records it as "vanilla_arm". */
    private void submitVanillaArm(LocalPlayer player, HumanoidArm arm, PoseStack poseStack, SubmitNodeCollector collector,
                                  int light) {
        PlayerModel model = ((AvatarRenderer<?>) entityRenderDispatcher.getRenderer(player)).getModel();
        model.resetPose();
        ModelPart armPart = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        RenderType renderType = RenderTypes.entityTranslucent(player.getSkin().body().texturePath());
        if (collector instanceof SubmitNodeStorage storage) {
            storage.submitModelPart("vanilla_arm", armPart, poseStack, renderType, light, OverlayTexture.NO_OVERLAY, null, -1, 0);
        } else {
            collector.submitModelPart(armPart, poseStack, renderType, light, OverlayTexture.NO_OVERLAY, null);
        }
    }

    /**
     * A held map in front of the view, scaled to map size. The game draws its background and pixels;
     * the stand-in storage records one "map" submission.
     */
    private void renderMap(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, ItemStack stack,
                           boolean mainHand, FirstPersonHandsAndItemsRenderState renderState) {
        poseStack.pushPose();
        poseStack.translate(0.0F, -0.5F, -0.72F);
        poseStack.scale(0.38F, 0.38F, 0.38F);
        // With any collector other than SubmitNodeStorage, a held map submits nothing at all.
        if (collector instanceof SubmitNodeStorage storage) {
            storage.submitMap(poseStack, packedLight, stack);
        }
        poseStack.popPose();
    }
}
