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
     * uses.
     */
    public static Matrix4f getLocalMatrix(ModelPart part) {
        Matrix4f explicit = ((TransformablePart) (Object) part).punchy$getExplicitTransform();
        if (explicit != null) {
            // A copy, so callers can multiply into the result without changing the part's stored
            // explicit transform.
            return new Matrix4f(explicit);
        }
        // Same translate, rotate Z-Y-X, scale order the part's pose uses; translation stays in
        // pixels.
        return new Matrix4f()
                .translate(part.x, part.y, part.z)
                .rotateZ(part.zRot)
                .rotateY(part.yRot)
                .rotateX(part.xRot)
                .scale(part.xScale, part.yScale, part.zScale);
    }
}
