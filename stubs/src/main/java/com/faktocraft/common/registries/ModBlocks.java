// Stand-in for Faktocraft's block list: only the members the mod calls.
package com.faktocraft.common.registries;

import net.minecraft.world.level.block.Block;

public class ModBlocks {
    public static final Block DRILLED_BLOCK = new Block();
}
