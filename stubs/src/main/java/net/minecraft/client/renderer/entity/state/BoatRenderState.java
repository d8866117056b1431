// Stand-in for Minecraft's BoatRenderState: the boat values its renderer and the mod read.
package net.minecraft.client.renderer.entity.state;

public class BoatRenderState extends EntityRenderState {
    /** Yaw in degrees. */
    public float yRot;
    public int hurtDir;
    public float hurtTime;
    public float damageTime;
    public float bubbleAngle;
    public boolean isUnderWater;
}
