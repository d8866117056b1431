// Stand-in for Minecraft's GameRenderer: only the main camera the mod reads.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera mainCamera() {
        return mainCamera;
    }
}
