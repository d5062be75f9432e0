/*
 * Keeps direct calls to Placeable Plants' PlaceableRules in one class: loaded() checks Forge's mod
 * list for the id "placeable", and the other two methods forward their arguments and result
 * unchanged.
 */
package com.veldara.mysticmonstrosityfixes.placeable;

import com.placeable.PlaceableRules;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.fml.ModList;

/** Hands the soil fixes on to Placeable Plants' rules; call the rules only while it is loaded. */
public final class PlaceableBridge {
    /**
     * Static helpers only; no instances.
     */
    private PlaceableBridge() {
    }

    public static boolean loaded() {
        return ModList.get().isLoaded("placeable");
    }

    public static boolean shouldSkip(BlockState defaultState, BlockGetter level) {
        return PlaceableRules.shouldSkip(defaultState, level);
    }

    public static boolean isValidFloor(BlockState floor, BlockGetter level, BlockPos pos) {
        return PlaceableRules.isValidFloor(floor, level, pos);
    }
}
