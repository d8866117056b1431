// Stand-in for Minecraft's ModelPart: pose fields, child tree, vanilla translateAndRotate and cube drawing.
// Not final (unlike the game's) so `part instanceof TransformablePart` compiles; the mixins keep the names
// of the private fields `cubes` and `children`.
package net.minecraft.client.model.geom;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.core.Direction;

import org.joml.Quaternionf;

public class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    /** Back to the initial pose (the baked pivot), as the game does before each frame's posing. */
    public void resetPose() {
        loadPose(initialPose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x();
        y = pose.y();
        z = pose.z();
        xRot = pose.xRot();
        yRot = pose.yRot();
        zRot = pose.zRot();
        xScale = pose.xScale();
        yScale = pose.yScale();
        zScale = pose.zScale();
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    /** This part and every descendant, parents first. */
    public List<ModelPart> getAllParts() {
        List<ModelPart> parts = new ArrayList<>();
        parts.add(this);
        for (ModelPart child : children.values()) {
            parts.addAll(child.getAllParts());
        }
        return parts;
    }

    /** The game's order: pivot in pixels, then rotation Z, Y, X, then scale. */
    public void translateAndRotate(PoseStack poseStack) {
        poseStack.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            poseStack.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) {
            poseStack.scale(xScale, yScale, zScale);
        }
    }

    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay) {
        render(poseStack, consumer, light, overlay, -1);
    }

    /** Draws the visible tree: this part's cubes (unless skipDraw), then each child in its pose. */
    public void render(PoseStack poseStack, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || (cubes.isEmpty() && children.isEmpty())) {
            return;
        }
        poseStack.pushPose();
        translateAndRotate(poseStack);
        if (!skipDraw) {
            for (Cube cube : cubes) {
                cube.compile(poseStack.last(), consumer, light, overlay, color);
            }
        }
        for (ModelPart child : children.values()) {
            child.render(poseStack, consumer, light, overlay, color);
        }
        poseStack.popPose();
    }

    /** A box in model pixels; faces not listed are not drawn. */
    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;
        private final Set<Direction> visibleFaces;

        public Cube(int texU, int texV, float originX, float originY, float originZ,
                    float dimX, float dimY, float dimZ, float growX, float growY, float growZ,
                    boolean mirror, float texWidth, float texHeight, Set<Direction> visibleFaces) {
            // Unlike the game's Cube, these bounds include the grow; the game keeps min and max
            // ungrown and grows only the drawn vertices. The texture and mirror arguments are
            // ignored here, while the game uses them for face UVs.
            this.minX = originX - growX;
            this.minY = originY - growY;
            this.minZ = originZ - growZ;
            this.maxX = originX + dimX + growX;
            this.maxY = originY + dimY + growY;
            this.maxZ = originZ + dimZ + growZ;
            this.visibleFaces = visibleFaces;
        }

        /** One quad of corner positions per visible face (the stand-in's consumers only count vertices). */
        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            float x0 = minX / 16.0F, y0 = minY / 16.0F, z0 = minZ / 16.0F;
            float x1 = maxX / 16.0F, y1 = maxY / 16.0F, z1 = maxZ / 16.0F;
            for (Direction face : visibleFaces) {
                float[] corners = switch (face) {
                    case DOWN -> new float[] {x1, y0, z1, x0, y0, z1, x0, y0, z0, x1, y0, z0};
                    case UP -> new float[] {x1, y1, z0, x0, y1, z0, x0, y1, z1, x1, y1, z1};
                    case WEST -> new float[] {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0};
                    case NORTH -> new float[] {x1, y0, z0, x0, y0, z0, x0, y1, z0, x1, y1, z0};
                    case EAST -> new float[] {x1, y0, z1, x1, y0, z0, x1, y1, z0, x1, y1, z1};
                    case SOUTH -> new float[] {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1};
                };
                for (int i = 0; i < 12; i += 3) {
                    // Only positions are written; light, overlay and color are ignored, while the
                    // game also writes colour, UV, overlay, light and a normal for each vertex.
                    consumer.addVertex(pose.pose(), corners[i], corners[i + 1], corners[i + 2]);
                }
            }
        }
    }
}
