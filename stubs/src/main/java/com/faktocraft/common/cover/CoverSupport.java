// Stand-in for Faktocraft's cover rules: only the members the mod calls.
package com.faktocraft.common.cover;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;

public class CoverSupport {
    /** The blocks Faktocraft lets covers attach to, filled as its blocks register. */
    public static final Set<Block> COVERABLE = new HashSet<>();

    public static boolean isCoverable(Block block) {
        return COVERABLE.contains(block);
    }
}
