/*
 * Gates sapling growth while Placeable is loaded: a HEAD injection on advanceTree reads the state
 * below pos and cancels the growth step unless that floor is in BlockTags.f_144274_ or is
 * Blocks.f_50093_. With the bridge not loaded, or on an accepted floor, the injector returns and
 * vanilla advanceTree runs as usual.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.placeable.PlaceableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While Placeable is loaded, saplings only grow into trees on the accepted soil blocks. */
@Mixin(SaplingBlock.class)
public class PlaceableSaplingSoilFix {
    @Unique
    private void advanceTree(ServerLevel level, BlockPos pos, BlockState state, RandomSource random) {}

    @Inject(method = "advanceTree", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$requireSoil(ServerLevel level, BlockPos pos, BlockState state,
                                                    RandomSource random, CallbackInfo ci) {
        if (!PlaceableBridge.loaded()) {
            return;
        }
        BlockState floor = level.m_8055_(pos.m_7495_());
        // Both tests must fail for the step to be cancelled, so a floor matching either the tag or
        // the single block lets the tree advance.
        if (!floor.m_204336_(BlockTags.f_144274_) && !floor.m_60713_(Blocks.f_50093_)) {
            ci.cancel();
        }
    }
}
