/*
 * Adds a HEAD injection to the bamboo sapling's randomTick. Only while PlaceableBridge.loaded() is
 * true, it cancels the tick unless the state that level.m_8055_ returns for pos.m_7495_() is in
 * BlockTags.f_13065_. When the bridge is not loaded, the injector returns at once and vanilla runs
 * untouched.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.placeable.PlaceableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.BambooSaplingBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/** While Placeable is loaded, bamboo saplings only grow on blocks in the bamboo soil tag. */
@Mixin(BambooSaplingBlock.class)
public class PlaceableBambooSoilFix {
    @Unique
    private void randomTick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {}

    @Inject(method = "randomTick", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$requireSoil(BlockState state, ServerLevel level, BlockPos pos,
                                                    RandomSource random, CallbackInfo ci) {
        if (!PlaceableBridge.loaded()) {
            return;
        }
        // Cancelling at HEAD skips the rest of randomTick for this tick only. The check runs again
        // on each later random tick, so the sapling resumes once the block at pos.m_7495_() is in
        // the tag.
        if (!level.m_8055_(pos.m_7495_()).m_204336_(BlockTags.f_13065_)) {
            ci.cancel();
        }
    }
}
