// Stand-in for Minecraft's OrderedSubmitNodeCollector: the submit calls the mod and the stand-in renderers make.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

public interface OrderedSubmitNodeCollector {
    /** Untinted (-1) and without outline (0). */
    default void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                                 UvMapping uvMapping) {
        submitModelPart(part, poseStack, renderType, light, overlay, uvMapping, -1, 0);
    }

    void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                         UvMapping uvMapping, int tint, int outlineColor);

    <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture, int light,
                         int overlay, int outlineColor);

    void submitCustomGeometry(PoseStack poseStack, RenderType renderType, SubmitNodeCollector.CustomGeometryRenderer renderer);

    void submitFlame(PoseStack poseStack, EntityRenderState state, Quaternionf rotation);

    void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int light, int overlay, int outlineColor,
                    ItemStack stack);
}
