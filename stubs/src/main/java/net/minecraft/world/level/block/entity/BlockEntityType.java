// Stand-in for Minecraft's BlockEntityType: the blocks a block entity type is valid for.
package net.minecraft.world.level.block.entity;

import java.util.Set;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class BlockEntityType<T extends BlockEntity> {
    /** SKULL */
    public static final BlockEntityType<BlockEntity> f_58931_ = new BlockEntityType<>(Set.of(Blocks.f_50316_));

    private final Set<Block> validBlocks;

    public BlockEntityType(Set<Block> validBlocks) {
        this.validBlocks = validBlocks;
    }

    /** isValid */
    public boolean m_155262_(BlockState state) {
        return validBlocks.contains(state.m_60734_());
    }
}
