// Stand-in for Minecraft's StateDefinition: only the members the mod calls.
package net.minecraft.world.level.block.state;

import com.google.common.collect.ImmutableList;

public class StateDefinition<O, S> {
    private final ImmutableList<S> f_61052_;

    public StateDefinition(ImmutableList<S> states) {
        this.f_61052_ = states;
    }

    /** getPossibleStates */
    public ImmutableList<S> m_61056_() {
        return f_61052_;
    }
}
