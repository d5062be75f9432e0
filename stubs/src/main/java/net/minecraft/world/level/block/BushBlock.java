// Stand-in for Minecraft's BushBlock: a plant that needs a floor.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class BushBlock extends Block {
    /** mayPlaceOn */
    protected boolean mayPlaceOn(BlockState floor, BlockGetter level, BlockPos pos) {
        return floor.m_204336_(BlockTags.f_144274_) || floor.m_60713_(Blocks.f_50093_);
    }

    /** canSurvive: the floor below decides. */
    public boolean m_7898_(BlockState state, BlockGetter level, BlockPos pos) {
        BlockPos below = pos.m_7495_();
        return mayPlaceOn(level.m_8055_(below), level, below);
    }
}
