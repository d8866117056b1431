// Stand-in for the game's net.minecraft.client.Camera (where the view is).
package net.minecraft.client;

import org.joml.Quaternionf;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.Vec3;

/**
 * A host sets the public position and rotation; nothing here updates them.
 */
public class Camera {
    public boolean initialized;
    public Vec3 position = Vec3.ZERO;
    public final Quaternionf rotation = new Quaternionf();

    public boolean isInitialized() {
        return initialized;
    }

    public Vec3 position() {
        return position;
    }

    public BlockPos blockPosition() {
        return new BlockPos((int) Math.floor(position.x), (int) Math.floor(position.y), (int) Math.floor(position.z));
    }

    public Quaternionf rotation() {
        return rotation;
    }
}
