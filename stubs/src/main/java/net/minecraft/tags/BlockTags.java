// Stand-in for Minecraft's BlockTags: only the tags the mod names.
package net.minecraft.tags;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    /** BAMBOO_PLANTABLE_ON */
    public static final TagKey<Block> f_13065_ = TagKey.create(new ResourceLocation("bamboo_plantable_on"));
    /** DIRT */
    public static final TagKey<Block> f_144274_ = TagKey.create(new ResourceLocation("dirt"));
}
