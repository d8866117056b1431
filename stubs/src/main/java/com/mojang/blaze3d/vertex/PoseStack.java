// Stand-in for Minecraft's PoseStack: real matrix stack on JOML, only the members the mod calls.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Quaternionf;
import org.joml.Quaternionfc;

/** Like the game's: every operation post-multiplies the top pose; the normal matrix follows. */
public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.push(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void pushPose() {
        poses.push(last().copy());
    }

    public void popPose() {
        poses.pop();
    }

    public Pose last() {
        return poses.peek();
    }

    public void translate(float x, float y, float z) {
        last().translate(x, y, z);
    }

    public void scale(float x, float y, float z) {
        last().scale(x, y, z);
    }

    public void mulPose(Quaternionfc rotation) {
        last().rotate(rotation);
    }

    public void mulPose(Matrix4fc matrix) {
        Pose pose = last();
        pose.pose.mul(matrix);
        // As in the game: a pure translation leaves normals alone, a rotation carries them, and
        // anything else recomputes them from the whole pose.
        if ((matrix.properties() & Matrix4fc.PROPERTY_TRANSLATION) != 0) {
            return;
        }
        Matrix3f linear = new Matrix3f(matrix);
        if (Math.abs(linear.determinant() - 1.0F) < 1.0E-4F
                && new Matrix3f(linear).transpose().mul(linear).equals(new Matrix3f(), 1.0E-4F)) {
            pose.normal.mul(linear);
        } else {
            pose.normal.set(pose.pose).invert().transpose();
        }
    }

    /** One entry of the stack: the position matrix and the matching normal matrix. */
    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f pose() {
            return pose;
        }

        public Matrix3f normal() {
            return normal;
        }

        public void set(Pose other) {
            pose.set(other.pose);
            normal.set(other.normal);
        }

        public Pose copy() {
            return new Pose(new Matrix4f(pose), new Matrix3f(normal));
        }

        public void translate(float x, float y, float z) {
            pose.translate(x, y, z);
        }

        public void rotate(Quaternionfc rotation) {
            pose.rotate(rotation);
            normal.rotate(rotation);
        }

        public void scale(float x, float y, float z) {
            pose.scale(x, y, z);
            // The game's rule: a uniform scale only flips normals by sign, any other scale
            // divides them.
            if (Math.abs(x) == Math.abs(y) && Math.abs(y) == Math.abs(z)) {
                if (x < 0.0F || y < 0.0F || z < 0.0F) {
                    normal.scale(Math.signum(x), Math.signum(y), Math.signum(z));
                }
            } else {
                normal.scale(1.0F / x, 1.0F / y, 1.0F / z);
            }
        }
    }
}
