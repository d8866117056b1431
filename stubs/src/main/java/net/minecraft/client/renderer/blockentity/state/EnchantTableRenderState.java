// Stand-in for Minecraft's EnchantTableRenderState: the book's openness, age and turn.
package net.minecraft.client.renderer.blockentity.state;

public class EnchantTableRenderState extends BlockEntityRenderState {
    public float open;
    public float time;
    /** Radians. */
    public float yRot;
}
