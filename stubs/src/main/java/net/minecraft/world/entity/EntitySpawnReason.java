// Stand-in for the game's net.minecraft.world.entity.EntitySpawnReason.
package net.minecraft.world.entity;

public enum EntitySpawnReason {
    COMMAND
}
