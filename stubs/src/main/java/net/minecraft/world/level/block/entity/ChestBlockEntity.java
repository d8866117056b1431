// Stand-in for the game's net.minecraft.world.level.block.entity.ChestBlockEntity.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends BlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState blockState) {
        super(pos, blockState);
    }
}
