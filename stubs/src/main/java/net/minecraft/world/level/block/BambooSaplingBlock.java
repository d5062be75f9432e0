// Stand-in for Minecraft's BambooSaplingBlock: a random tick grows bamboo into the free block above.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class BambooSaplingBlock extends Block {
    private final Block bamboo;

    public BambooSaplingBlock(Block bamboo) {
        this.bamboo = bamboo;
    }

    public void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Grows on every tick, while Minecraft's grows on one tick in three and only with enough
        // light.
        if (level.m_46859_(pos.m_7494_())) {
            level.m_7731_(pos.m_7494_(), bamboo.m_49966_(), 3);
        }
    }
}
