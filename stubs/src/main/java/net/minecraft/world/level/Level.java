// Stand-in for Minecraft's Level: blocks and block entities kept in chunks, and the game clock.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class Level implements LevelAccessor, BlockGetter {
    /** isClientSide */
    public final boolean f_46443_;
    private final ChunkSource chunkSource = new ChunkSource();
    private long gameTime;

    protected Level() {
        this(false);
    }

    protected Level(boolean isClientSide) {
        this.f_46443_ = isClientSide;
    }

    /** getChunkSource */
    public ChunkSource m_7726_() {
        return chunkSource;
    }

    /** getGameTime */
    public long m_46467_() {
        return gameTime;
    }

    /** isLoaded */
    public boolean m_46749_(BlockPos pos) {
        return chunkSource.m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4) != null;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) {
        LevelChunk chunk = chunkSource.m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? Blocks.f_50016_.m_49966_() : chunk.getBlockState(pos);
    }

    /** setBlock */
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        chunkSource.getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true).setBlockState(pos, state);
        // The flags are ignored and true is always returned, while Minecraft's setBlock returns
        // false when the block does not change.
        return true;
    }

    /** isEmptyBlock */
    public boolean m_46859_(BlockPos pos) {
        return m_8055_(pos).m_60795_();
    }

    @Override
    public BlockEntity m_7702_(BlockPos pos) {
        LevelChunk chunk = chunkSource.m_7131_(pos.m_123341_() >> 4, pos.m_123343_() >> 4);
        return chunk == null ? null : chunk.m_62954_().get(pos);
    }

    /** setBlockEntity */
    public void m_151523_(BlockEntity blockEntity) {
        BlockPos pos = blockEntity.m_58899_();
        chunkSource.getChunk(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true).m_62954_().put(pos, blockEntity);
        blockEntity.m_142339_(this);
    }
}
