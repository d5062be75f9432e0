// Stand-in for Placeable Plants' placement rules: the plants it leaves alone and the floors it lets plants stand on.
package com.placeable;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class PlaceableRules {
    public static final TagKey<Block> SKIPPED = TagKey.create(new ResourceLocation("placeable", "skipped"));
    public static final TagKey<Block> FLOORS = TagKey.create(new ResourceLocation("placeable", "floors"));

    public static boolean shouldSkip(BlockState plant, BlockGetter level) {
        return plant.m_204336_(SKIPPED);
    }

    public static boolean isValidFloor(BlockState floor, BlockGetter level, BlockPos pos) {
        return floor.m_204336_(FLOORS);
    }
}
