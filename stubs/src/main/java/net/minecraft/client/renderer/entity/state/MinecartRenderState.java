// Stand-in for Minecraft's MinecartRenderState: the cart's yaw.
package net.minecraft.client.renderer.entity.state;

public class MinecartRenderState extends EntityRenderState {
    /** Yaw in degrees. */
    public float yRot;
}
