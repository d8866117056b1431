// Stand-in for Minecraft's SubmitNodeCollector: the ordered collector plus `order(int)` for later layers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

public interface SubmitNodeCollector extends OrderedSubmitNodeCollector {
    /** A collector whose submissions draw after those of lower orders. */
    OrderedSubmitNodeCollector order(int order);

    /** Emits vertices for a custom-geometry submission, given the pose at submit time. */
    @FunctionalInterface
    interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }
}
