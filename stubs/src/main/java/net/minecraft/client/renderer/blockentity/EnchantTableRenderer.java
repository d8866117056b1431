// Stand-in for Minecraft's EnchantTableRenderer: the table's floating book.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.EnchantTableRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.entity.EnchantingTableBlockEntity;
import net.minecraft.world.phys.Vec3;

public class EnchantTableRenderer implements BlockEntityRenderer<EnchantingTableBlockEntity, EnchantTableRenderState> {
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/enchanting_table_book.png");
    private final Model<Float> book;

    public EnchantTableRenderer(EntityModelSet models) {
        this.book = new Model<>(models.bakeLayer(ModelLayers.BOOK));
    }

    @Override
    public EnchantTableRenderState createRenderState() {
        return new EnchantTableRenderState();
    }

    @Override
    public void extractRenderState(EnchantingTableBlockEntity table, EnchantTableRenderState state, float partialTick,
                                   Vec3 cameraPosition, ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.open = Mth.lerp(partialTick, table.oOpen, table.open);
        state.time = table.time + partialTick;
        // The short way round.
        state.yRot = table.oRot + (float) Math.IEEEremainder(table.rot - table.oRot, 2.0 * Math.PI) * partialTick;
    }

    @Override
    public void submit(EnchantTableRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        poseStack.pushPose();
        poseStack.translate(0.5F, 0.85F + Mth.sin(state.time * 0.1F) * 0.01F, 0.5F);
        poseStack.mulPose(Axis.YP.rotation(-state.yRot));
        poseStack.mulPose(Axis.ZP.rotationDegrees(80.0F));
        // Only openness, bobbing and turning are animated; the game's book also flips its pages,
        // which this state does not carry, so the flip pages are never posed here.
        float spread = (Mth.sin(state.time * 0.02F) * 0.1F + 1.25F) * state.open;
        ModelPart root = book.root(), left = root.getChild("left_pages"), right = root.getChild("right_pages");
        root.getChild("left_lid").yRot = (float) Math.PI + spread;
        root.getChild("right_lid").yRot = right.yRot = -spread;
        left.yRot = spread;
        left.x = right.x = Mth.sin(spread);
        collector.submitModel(book, state.open, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
        poseStack.popPose();
    }
}
