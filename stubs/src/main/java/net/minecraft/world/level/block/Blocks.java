// Stand-in for the game's net.minecraft.world.level.block.Blocks.
package net.minecraft.world.level.block;

public final class Blocks {
    /**
     * These blocks are never registered, unlike the game's, which enter the block registry.
     */
    public static final Block STONE = new Block();
    public static final Block DIRT = new Block();
    public static final Block PISTON = new Block();
    public static final Block STICKY_PISTON = new Block();
    public static final Block SLIME_BLOCK = new Block();
    public static final Block ENCHANTING_TABLE = new Block();
    public static final Block CHEST = new Block();
    public static final Block MAGMA_BLOCK = new Block();
    public static final Block CAMPFIRE = new Block();
    public static final Block SOUL_CAMPFIRE = new Block();
    public static final Block MUD = new Block();

    private Blocks() {}
}
