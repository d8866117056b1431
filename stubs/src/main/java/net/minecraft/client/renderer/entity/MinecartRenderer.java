// Stand-in for Minecraft's MinecartRenderer: the baked cart model, turned by the cart's yaw.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.MinecartRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.vehicle.minecart.Minecart;

public class MinecartRenderer extends EntityRenderer<Minecart, MinecartRenderState> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/minecart.png");
    private final EntityModel<MinecartRenderState> model;

    public MinecartRenderer(EntityModelSet models) {
        this.model = new EntityModel<>(models.bakeLayer(ModelLayers.MINECART));
    }

    @Override
    public MinecartRenderState createRenderState() {
        return new MinecartRenderState();
    }

    /**
     * Only the current yaw is copied, with partialTick ignored, so unlike the game the cart is not
     * interpolated between ticks, has no hurt shake and shows no display block.
     */
    @Override
    public void extractRenderState(Minecart cart, MinecartRenderState state, float partialTick) {
        super.extractRenderState(cart, state, partialTick);
        state.yRot = cart.getYRot();
    }

    /** The game's pose off rails. */
    @Override
    public void submit(MinecartRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.0F, 0.375F, 0.0F);
        poseStack.mulPose(Axis.YP.rotationDegrees(180.0F - state.yRot));
        poseStack.scale(-1.0F, -1.0F, 1.0F);
        collector.submitModel(model, state, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, state.outlineColor);
        poseStack.popPose();
    }
}
