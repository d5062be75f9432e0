// Stand-in for Minecraft's BlockState: only the members the mod calls. States carry no properties.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.Block;

public class BlockState {
    private final Block owner;

    public BlockState(Block owner) {
        this.owner = owner;
    }

    /** getBlock */
    public Block m_60734_() {
        return owner;
    }
}
