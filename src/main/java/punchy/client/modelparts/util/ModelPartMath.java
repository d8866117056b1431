package punchy.client.modelparts.util;

import net.minecraft.client.model.geom.ModelPart;
import org.joml.Matrix4f;
import punchy.client.access.TransformablePart;

/**
 * Matrix helpers for model parts, in model pixels.
 */
public final class ModelPartMath {

    private ModelPartMath() {}

    /**
     * The part's local matrix: a copy of its explicit transform when one is set, otherwise
     * translate(x, y, z) · rotateZYX · scale from its fields, the same order translateAndRotate
     * uses. Null for a null part.
     */
    public static Matrix4f getLocalMatrix(ModelPart part) {
        if (part == null) {
            return null;
        }
        if ((Object) part instanceof TransformablePart transformable
                && transformable.punchy$getExplicitTransform() != null) {
            return new Matrix4f(transformable.punchy$getExplicitTransform());
        }
        return new Matrix4f()
                .translate(part.x, part.y, part.z)
                .rotateZ(part.zRot)
                .rotateY(part.yRot)
                .rotateX(part.xRot)
                .scale(part.xScale, part.yScale, part.zScale);
    }
}
