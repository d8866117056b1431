// Stand-in for Minecraft's SubmitNodeStorage: records every submission in order instead of drawing it.
package net.minecraft.client.renderer;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.Model;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.UvMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Each submission is evaluated at once on a copy of the pose, as the game's renderers later do:
 * a model part is drawn (cubes and visible children, through ModelPart.render, so the mod's
 * ModelPart mixin applies) into a vertex counter, and recorded once with the part's own final
 * matrix (after its translateAndRotate) and the number of vertices its tree emitted; a
 * custom-geometry callback runs against the counter. The views returned by order(n) share the list.
 */
public class SubmitNodeStorage implements SubmitNodeCollector {
    private final List<Submission> submissions;
    private final int order;

    public SubmitNodeStorage() {
        this(new ArrayList<>(), 0);
    }

    private SubmitNodeStorage(List<Submission> submissions, int order) {
        this.submissions = submissions;
        this.order = order;
    }

    public List<Submission> submissions() {
        return submissions;
    }

    @Override
    public OrderedSubmitNodeCollector order(int order) {
        return new SubmitNodeStorage(submissions, order);
    }

    @Override
    public void submitModelPart(ModelPart part, PoseStack poseStack, RenderType renderType, int light, int overlay,
                                UvMapping uvMapping, int tint, int outlineColor) {
        submitModelPart("model_part", part, poseStack, renderType, light, overlay, uvMapping, tint, outlineColor);
    }

    /** A model part recorded under another kind, so the stand-in renderers can label their own draws. */
    public void submitModelPart(String kind, ModelPart part, PoseStack poseStack, RenderType renderType, int light,
                                int overlay, UvMapping uvMapping, int tint, int outlineColor) {
        PoseStack copy = new PoseStack();
        copy.last().set(poseStack.last());
        VertexCounter counter = new VertexCounter();
        part.render(copy, counter, light, overlay, tint);
        part.translateAndRotate(copy);
        submissions.add(new Submission(kind, order, part, renderType, uvMapping, light, overlay, tint, outlineColor,
                new Matrix4f(copy.last().pose()), counter.vertices, null, null));
    }

    /** The model's root part, drawn with the model's default type for the texture. */
    @Override
    public <S> void submitModel(Model<? super S> model, S state, PoseStack poseStack, Identifier texture, int light,
                                int overlay, int outlineColor) {
        submitModelPart("model", model.root(), poseStack, RenderTypes.entityCutoutNoCull(texture), light, overlay,
                null, -1, outlineColor);
    }

    @Override
    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType,
                                     SubmitNodeCollector.CustomGeometryRenderer renderer) {
        PoseStack.Pose pose = poseStack.last().copy();
        VertexCounter counter = new VertexCounter();
        renderer.render(pose, counter);
        submissions.add(new Submission("custom_geometry", order, null, renderType, null, counter.light,
                counter.overlay, -1, 0, new Matrix4f(pose.pose()), counter.vertices, null, null));
    }

    /** Recorded with the flame's facing rotation applied to the pose. */
    @Override
    public void submitFlame(PoseStack poseStack, EntityRenderState state, Quaternionf rotation) {
        Matrix4f pose = new Matrix4f(poseStack.last().pose()).rotate(rotation);
        submissions.add(new Submission("flame", order, null, null, null, state.lightCoords, 0, -1, 0, pose, 0,
                null, null));
    }

    @Override
    public void submitItem(PoseStack poseStack, ItemDisplayContext displayContext, int light, int overlay,
                           int outlineColor, ItemStack stack) {
        submissions.add(new Submission("item", order, null, null, null, light, overlay, -1, outlineColor,
                new Matrix4f(poseStack.last().pose()), 0, stack, displayContext));
    }

    /** A stand-in label for a drawn map (the game draws its background and pixels as geometry). */
    public void submitMap(PoseStack poseStack, int light, ItemStack map) {
        submissions.add(new Submission("map", order, null, null, null, light, 0, -1, 0,
                new Matrix4f(poseStack.last().pose()), 0, map, null));
    }

    /**
     * One recorded submission. Fields not used by a kind are null (or 0); tint -1 is untinted;
     * vertexCount is what a model part tree or a custom-geometry callback emitted.
     */
    public record Submission(String kind, int order, ModelPart part, RenderType renderType, UvMapping uvMapping,
                             int light, int overlay, int tint, int outlineColor, Matrix4f pose, int vertexCount,
                             ItemStack stack, ItemDisplayContext displayContext) {
        @Override
        public String toString() {
            return kind + "#" + order + " " + (renderType != null ? renderType : "-") + " light=" + light
                    + " vertices=" + vertexCount + (stack != null ? " " + stack : "")
                    + (displayContext != null ? " " + displayContext : "")
                    + String.format(" at (%.3f, %.3f, %.3f)", pose.m30(), pose.m31(), pose.m32());
        }
    }

    /** Counts vertices; keeps the last light and overlay it was given. */
    private static final class VertexCounter implements VertexConsumer {
        int vertices;
        int light;
        int overlay;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            vertices++;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int overlay) {
            this.overlay = overlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int light) {
            this.light = light;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    }
}
