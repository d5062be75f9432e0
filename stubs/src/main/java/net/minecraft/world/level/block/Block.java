// Stand-in for Minecraft's Block: only the members the mod calls. A block has a single state.
package net.minecraft.world.level.block;

import com.google.common.collect.ImmutableList;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;

public class Block {
    protected final StateDefinition<Block, BlockState> f_49792_;

    public Block() {
        this.f_49792_ = new StateDefinition<>(ImmutableList.of(new BlockState(this)));
    }

    /** getStateDefinition */
    public StateDefinition<Block, BlockState> m_49965_() {
        return f_49792_;
    }
}
