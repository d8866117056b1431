// Stand-in for Minecraft's BlockEntityRenderState.
package net.minecraft.client.renderer.blockentity.state;

public class BlockEntityRenderState {
    /** Full-bright until set: the stand-in world has no light engine. */
    public int lightCoords = 15728880;
}
