package punchy.mixin.client;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import punchy.client.access.TransformablePart;

/**
 * Gives every model part the animation state of {@link TransformablePart}, and makes
 * translateAndRotate (and so every render or submit of the part) use the explicit transform
 * instead of the x/y/z/rot/scale fields while one is set.
 */
@Mixin(ModelPart.class)
public abstract class ModelPartMixin implements TransformablePart {

    /**
     * Shadow names must match ModelPart's own fields or the mixin fails to apply;
     * storeDirectPoseBase copies all nine.
     */
    @Shadow public float x;
    @Shadow public float y;
    @Shadow public float z;
    @Shadow public float xRot;
    @Shadow public float yRot;
    @Shadow public float zRot;
    @Shadow public float xScale;
    @Shadow public float yScale;
    @Shadow public float zScale;

    /**
     * In model pixels. While non-null it replaces the part's own pose fields in
     * translateAndRotate; null leaves vanilla behaviour.
     */
    @Unique
    private Matrix4f punchy$explicitTransform;

    /** x, y, z, xRot, yRot, zRot, xScale, yScale, zScale; null when no base is recorded. */
    @Unique
    private float[] punchy$directPoseBase;

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    @Unique
    private Matrix4f punchy$blendedGripTransform;

    /**
     * Cancellable at HEAD so the vanilla translate, rotate and scale steps never run on top of the
     * explicit matrix.
     */
    @Inject(method = "translateAndRotate", at = @At("HEAD"), cancellable = true)
    private void punchy$applyExplicitTransform(PoseStack poseStack, CallbackInfo ci) {
        // No explicit transform: fall through and let the x/y/z/rot/scale fields drive the pose.
        if (punchy$explicitTransform == null) {
            return;
        }
        // The matrix is in pixels while the pose stack is in blocks: S(1/16) · M · S(16) keeps
        // rotation and scale and divides only the translation by 16.
        poseStack.mulPose(new Matrix4f().scaling(1.0f / 16.0f).mul(punchy$explicitTransform).scale(16.0f));
        // Skipping the vanilla body means the scale fields are ignored too. Example: a translation
        // of (16, 0, 0) pixels moves one block.
        ci.cancel();
    }

    @Override
    public Matrix4f punchy$getExplicitTransform() {
        return punchy$explicitTransform;
    }

    @Override
    public void punchy$setExplicitTransform(Matrix4f transform) {
        // Kept by reference, not copied, so later changes to the caller's matrix show in the next
        // render.
        punchy$explicitTransform = transform;
    }

    @Override
    public boolean punchy$hasDirectPoseBase() {
        return punchy$directPoseBase != null;
    }

    @Override
    public void punchy$storeDirectPoseBase() {
        // Overwrites any earlier base. The array order is the index order the getters below read,
        // 0 through 8.
        punchy$directPoseBase = new float[] {x, y, z, xRot, yRot, zRot, xScale, yScale, zScale};
    }

    @Override
    public void punchy$clearDirectPoseBase() {
        punchy$directPoseBase = null;
    }

    @Override
    public float punchy$getDirectPoseBaseX() {
        // Throws NullPointerException when no base is stored, so check punchy$hasDirectPoseBase
        // first.
        return punchy$directPoseBase[0];
    }

    @Override
    public float punchy$getDirectPoseBaseY() {
        return punchy$directPoseBase[1];
    }

    @Override
    public float punchy$getDirectPoseBaseZ() {
        return punchy$directPoseBase[2];
    }

    @Override
    public float punchy$getDirectPoseBaseXRot() {
        return punchy$directPoseBase[3];
    }

    @Override
    public float punchy$getDirectPoseBaseYRot() {
        return punchy$directPoseBase[4];
    }

    @Override
    public float punchy$getDirectPoseBaseZRot() {
        return punchy$directPoseBase[5];
    }

    @Override
    public float punchy$getDirectPoseBaseXScale() {
        return punchy$directPoseBase[6];
    }

    @Override
    public float punchy$getDirectPoseBaseYScale() {
        return punchy$directPoseBase[7];
    }

    @Override
    public float punchy$getDirectPoseBaseZScale() {
        return punchy$directPoseBase[8];
    }

    @Override
    public Matrix4f punchy$getBlendedGripTransform() {
        return punchy$blendedGripTransform;
    }

    @Override
    public void punchy$setBlendedGripTransform(Matrix4f transform) {
        punchy$blendedGripTransform = transform;
    }
}
