// Stand-in for Minecraft's Blocks: only the blocks the mod names.
package net.minecraft.world.level.block;

public final class Blocks {
    /** AIR */
    public static final Block f_50016_ = new Block();
    /** FARMLAND */
    public static final Block f_50093_ = new Block();
    /** SKELETON_SKULL */
    public static final Block f_50316_ = new Block();
}
