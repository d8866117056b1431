package punchy.client.render;

import net.minecraft.client.model.geom.ModelPart;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import punchy.client.access.TransformablePart;
import punchy.client.modelparts.util.ModelPartMath;

/**
 * The geo camera bone's animated motion of the last frame, so the arms can compensate for it.
 */
public final class CameraAnimationState {

    private static boolean active;
    private static final Vector3f OFFSET = new Vector3f();
    private static final Quaternionf ROTATION = new Quaternionf();

    private CameraAnimationState() {}

    /**
     * Records how far the camera part has moved from its direct pose base (the rest pose the
     * animation wrote over): the offset in blocks and the rotation. Without a part or a base there
     * is no motion.
     */
    public static void update(ModelPart cameraPart) {
        // Reset first, so every early return leaves zero offset, identity rotation and inactive
        // instead of last frame's motion.
        OFFSET.zero();
        ROTATION.identity();
        active = false;
        if (!((Object) cameraPart instanceof TransformablePart base) || !base.punchy$hasDirectPoseBase()) {
            return;
        }
        // Same order as getLocalMatrix, so an unanimated part gives an identity delta.
        Matrix4f rest = new Matrix4f()
                .translate(base.punchy$getDirectPoseBaseX(), base.punchy$getDirectPoseBaseY(), base.punchy$getDirectPoseBaseZ())
                .rotateZ(base.punchy$getDirectPoseBaseZRot())
                .rotateY(base.punchy$getDirectPoseBaseYRot())
                .rotateX(base.punchy$getDirectPoseBaseXRot())
                .scale(base.punchy$getDirectPoseBaseXScale(), base.punchy$getDirectPoseBaseYScale(), base.punchy$getDirectPoseBaseZScale());
        // rest⁻¹ · local is the motion in the camera's own frame; its translation is in pixels.
        Matrix4f delta = rest.invert().mul(ModelPartMath.getLocalMatrix(cameraPart));
        // Pixels to blocks: a 16-pixel translation gives an offset of 1.
        delta.getTranslation(OFFSET).mul(1.0f / 16.0f);
        delta.getNormalizedRotation(ROTATION);
        // Small thresholds absorb float noise from the inverse; |w| near 1 means no turn for
        // either sign of the quaternion.
        active = OFFSET.lengthSquared() > 1.0e-10f || Math.abs(ROTATION.w) < 1.0f - 1.0e-6f;
    }

    public static boolean isActive() {
        return active;
    }

    /** A copy of the offset in blocks; zero when inactive. */
    public static Vector3f offset() {
        // Copies, so callers cannot change the stored state.
        return new Vector3f(OFFSET);
    }

    /** A copy of the rotation; identity when inactive. */
    public static Quaternionf rotation() {
        return new Quaternionf(ROTATION);
    }
}
