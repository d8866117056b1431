// Stand-in for Minecraft's ChestRenderState: lid openness 0 (shut) .. 1 (open).
package net.minecraft.client.renderer.blockentity.state;

public class ChestRenderState extends BlockEntityRenderState {
    public float open;
}
