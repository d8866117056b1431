// Stand-in for the game's net.minecraft.core.BlockPos (integer block coordinates).
package net.minecraft.core;

public record BlockPos(int x, int y, int z) {
    public static final BlockPos ZERO = new BlockPos(0, 0, 0);
}
