// Stand-in for Minecraft's MinecartRenderState: the cart's yaw in degrees.
package net.minecraft.client.renderer.entity.state;

public class MinecartRenderState extends EntityRenderState {
    public float yRot;
}
