// Stand-in for the game's net.minecraft.world.entity.Pose (body pose; SWIMMING is also crawling on land).
package net.minecraft.world.entity;

public enum Pose {
    STANDING,
    CROUCHING,
    SWIMMING
}
