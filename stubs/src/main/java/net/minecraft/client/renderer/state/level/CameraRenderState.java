// Stand-in for Minecraft's CameraRenderState: the camera values extracted for a frame.
package net.minecraft.client.renderer.state.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

public class CameraRenderState {
    public boolean initialized;
    public BlockPos blockPos = BlockPos.ZERO;
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
}
