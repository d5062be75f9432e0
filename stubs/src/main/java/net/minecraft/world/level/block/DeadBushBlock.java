// Stand-in for Minecraft's DeadBushBlock: a bush that stands on dirt-tagged blocks.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

public class DeadBushBlock extends BushBlock {
    @Override
    protected boolean mayPlaceOn(BlockState floor, BlockGetter level, BlockPos pos) {
        return floor.m_204336_(BlockTags.f_144274_);
    }
}
