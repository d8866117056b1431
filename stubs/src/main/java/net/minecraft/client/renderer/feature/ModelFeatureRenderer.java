// Stand-in for Minecraft's ModelFeatureRenderer: only its block-breaking overlay type.
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

public final class ModelFeatureRenderer {
    private ModelFeatureRenderer() {
    }

    /** Breaking progress (0..9) and the camera pose it is projected from. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {
    }
}
