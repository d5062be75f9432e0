// Stand-in for Minecraft's Block: a block kind with its states, its default state and the tags bound to it.
package net.minecraft.world.level.block;

import com.google.common.collect.ImmutableList;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block {
    protected final StateDefinition<Block, BlockState> f_49792_;
    private final Set<TagKey<Block>> tags = new HashSet<>();
    private BlockState defaultState;

    public Block() {
        this.f_49792_ = new StateDefinition<>(ImmutableList.of(new BlockState(this)));
        this.defaultState = f_49792_.m_61056_().get(0);
    }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }

    protected void registerDefaultState(BlockState state) {
        this.defaultState = state;
    }

    /** defaultBlockState */
    public final BlockState m_49966_() {
        return defaultState;
    }

    /** Binds tags to this block, as loading the tag data does. */
    @SafeVarargs
    public final Block bindTags(TagKey<Block>... keys) {
        tags.addAll(Set.of(keys));
        return this;
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }
}
