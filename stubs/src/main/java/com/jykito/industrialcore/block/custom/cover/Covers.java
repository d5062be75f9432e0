// Stand-in for Voltex's cover block lists: only the members the mod calls.
package com.jykito.industrialcore.block.custom.cover;

import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.level.block.Block;

public class Covers {
    /** Blocks that take covers, filled as Voltex's blocks register. */
    public static final Set<Block> HOSTS = new LinkedHashSet<>();
    /** Structural-glass blocks, filled as Voltex's blocks register. */
    public static final Set<Block> GLASS = new LinkedHashSet<>();
}
