// Stand-in for the game's net.minecraft.world.level.block.entity.BlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntity {
    private final BlockPos pos;
    private final BlockState blockState;
    private Level level;

    /**
     * Takes no block entity type, unlike the game's constructor.
     */
    public BlockEntity(BlockPos pos, BlockState blockState) {
        this.pos = pos;
        this.blockState = blockState;
    }

    public void setLevel(Level level) {
        this.level = level;
    }
}
