// Stand-in for Minecraft's EnchantTableRenderState: the floating book's openness, age and turn.
package net.minecraft.client.renderer.blockentity.state;

public class EnchantTableRenderState extends BlockEntityRenderState {
    public float open;
    /** Ticks, with the partial tick. */
    public float time;
    /** Radians about Y. */
    public float yRot;
}
