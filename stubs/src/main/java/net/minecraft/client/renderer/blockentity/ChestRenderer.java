// Stand-in for Minecraft's ChestRenderer: the chest model with its lid opened by the state's openness.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.state.ChestRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

public class ChestRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, ChestRenderState> {
    /**
     * Every chest here uses this one texture and the single-chest model; the game picks the
     * texture and model by chest kind and by the left or right half of a double chest.
     */
    private static final Identifier TEXTURE = Identifier.withDefaultNamespace("textures/entity/chest/normal.png");
    private final Model<Float> model;
    private final ModelPart lid;
    private final ModelPart lock;

    public ChestRenderer(EntityModelSet models) {
        this.model = new Model<>(models.bakeLayer(ModelLayers.CHEST));
        this.lid = model.root().getChild("lid");
        this.lock = model.root().getChild("lock");
    }

    @Override
    public ChestRenderState createRenderState() {
        return new ChestRenderState();
    }

    /** No player opens the stand-in's chests, so an extracted chest is shut; callers may set `open`. */
    @Override
    public void extractRenderState(T chest, ChestRenderState state, float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.CrumblingOverlay breakProgress) {
        state.open = 0.0F;
    }

    /** The game's lid curve: openness eased cubically, up to 90 degrees about X. */
    @Override
    public void submit(ChestRenderState state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        float open = 1.0F - state.open;
        open = 1.0F - open * open * open;
        model.resetPose();
        lid.xRot = -(open * ((float) Math.PI / 2.0F));
        lock.xRot = lid.xRot;
        collector.submitModel(model, state.open, poseStack, TEXTURE, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
    }
}
