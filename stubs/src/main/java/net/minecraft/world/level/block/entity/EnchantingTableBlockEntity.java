// Stand-in for the game's net.minecraft.world.level.block.entity.EnchantingTableBlockEntity (its floating book's state).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EnchantingTableBlockEntity extends BlockEntity {
    /** Ticks the book has existed; drives its bobbing. */
    public int time;
    /** How far the book is open, 0..1, this tick and last tick. */
    public float open;
    public float oOpen;
    /** The book's turn about Y in radians, this tick and last tick. */
    public float rot;
    public float oRot;

    public EnchantingTableBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }
}
