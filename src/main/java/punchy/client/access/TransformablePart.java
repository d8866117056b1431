package punchy.client.access;

import org.joml.Matrix4f;

/**
 * State that {@code ModelPartMixin} adds to every {@code ModelPart}. All matrices are in model
 * pixels (translation in 1/16 block, rotation in radians), like the part's own x/y/z fields.
 */
public interface TransformablePart {

    /** The full local matrix that replaces x/y/z/rot/scale in translateAndRotate, or null. */
    Matrix4f punchy$getExplicitTransform();

    /** Keeps the reference (callers copy when they need to); null clears it. resetPose leaves it. */
    void punchy$setExplicitTransform(Matrix4f transform);

    /** True once {@link #punchy$storeDirectPoseBase()} ran since the last clear. */
    boolean punchy$hasDirectPoseBase();

    /**
     * Records the part's current fields as the pose the animation writes on top of, so the
     * animated delta is field minus base.
     */
    void punchy$storeDirectPoseBase();

    /**
     * After this call, punchy$hasDirectPoseBase() is false until the next store.
     */
    void punchy$clearDirectPoseBase();

    /**
     * The base getters return the field values captured by the last punchy$storeDirectPoseBase().
     */
    float punchy$getDirectPoseBaseX();

    float punchy$getDirectPoseBaseY();

    float punchy$getDirectPoseBaseZ();

    float punchy$getDirectPoseBaseXRot();

    float punchy$getDirectPoseBaseYRot();

    float punchy$getDirectPoseBaseZRot();

    float punchy$getDirectPoseBaseXScale();

    float punchy$getDirectPoseBaseYScale();

    float punchy$getDirectPoseBaseZScale();

    /**
     * The animated delta of an item grip bone, already in item axes (translation in pixels), or
     * null when no clip moves the grip this frame.
     */
    Matrix4f punchy$getBlendedGripTransform();

    /**
     * Null clears it. PoseHandler clears it on its base layer each frame and composes later layers
     * onto it.
     */
    void punchy$setBlendedGripTransform(Matrix4f transform);
}
