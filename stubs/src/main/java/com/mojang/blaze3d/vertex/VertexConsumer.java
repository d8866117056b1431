// Stand-in for Minecraft's VertexConsumer: the chained vertex builder, only the members the mod calls.
package com.mojang.blaze3d.vertex;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int red, int green, int blue, int alpha);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setOverlay(int overlay);

    VertexConsumer setLight(int light);

    VertexConsumer setNormal(float x, float y, float z);

    /** The position is carried through the pose matrix, as in the game. */
    default VertexConsumer addVertex(Matrix4f pose, float x, float y, float z) {
        Vector3f position = pose.transformPosition(x, y, z, new Vector3f());
        return addVertex(position.x, position.y, position.z);
    }

    default VertexConsumer setColor(float red, float green, float blue, float alpha) {
        return setColor((int) (red * 255.0F), (int) (green * 255.0F), (int) (blue * 255.0F), (int) (alpha * 255.0F));
    }

    /** The normal is carried through the pose's normal matrix and normalised, as in the game. */
    default VertexConsumer setNormal(PoseStack.Pose pose, float x, float y, float z) {
        Vector3f normal = pose.normal().transform(x, y, z, new Vector3f()).normalize();
        return setNormal(normal.x, normal.y, normal.z);
    }
}
