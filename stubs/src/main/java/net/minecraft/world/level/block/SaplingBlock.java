// Stand-in for Minecraft's SaplingBlock: grows into its tree (here: the tree's block) when advanced.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class SaplingBlock extends BushBlock {
    private final Block tree;

    public SaplingBlock(Block tree) {
        this.tree = tree;
    }

    /** advanceTree */
    public void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {
        level.m_7731_(pos, tree.m_49966_(), 4);
    }
}
