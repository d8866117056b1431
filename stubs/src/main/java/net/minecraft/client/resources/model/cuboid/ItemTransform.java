// Stand-in for Minecraft's ItemTransform: an item model's display transform, applied with the game's math.
package net.minecraft.client.resources.model.cuboid;

import com.mojang.blaze3d.vertex.PoseStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/** Rotation in degrees (applied X, Y, Z), translation in blocks, scale per axis. */
public record ItemTransform(Vector3fc rotation, Vector3fc translation, Vector3fc scale) {
    public static final ItemTransform NO_TRANSFORM = new ItemTransform(new Vector3f(), new Vector3f(), new Vector3f(1.0F, 1.0F, 1.0F));

    /** The left hand mirrors the transform: translation x, rotation y and z are negated. */
    public void apply(boolean leftHand, PoseStack.Pose pose) {
        if (this == NO_TRANSFORM) {
            return;
        }
        float xRot = rotation.x();
        float yRot = leftHand ? -rotation.y() : rotation.y();
        float zRot = leftHand ? -rotation.z() : rotation.z();
        pose.translate((leftHand ? -1.0F : 1.0F) * translation.x(), translation.y(), translation.z());
        pose.rotate(new Quaternionf().rotationXYZ((float) Math.toRadians(xRot), (float) Math.toRadians(yRot),
                (float) Math.toRadians(zRot)));
        pose.scale(scale.x(), scale.y(), scale.z());
    }
}
