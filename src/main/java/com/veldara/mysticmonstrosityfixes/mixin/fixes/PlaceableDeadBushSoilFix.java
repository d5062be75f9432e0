/*
 * Widens dead bush placement while Placeable is loaded: a HEAD injection on mayPlaceOn forces true
 * when PlaceableBridge.isValidFloor accepts the floor, unless PlaceableBridge.shouldSkip rejects
 * this block's m_49966_() state. In every other case no return value is set, so vanilla's own
 * check decides, and this hook can add floors but never removes one.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.placeable.PlaceableBridge;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DeadBushBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(DeadBushBlock.class)
public class PlaceableDeadBushSoilFix {
    @Unique
    private boolean mayPlaceOn(BlockState floor, BlockGetter level, BlockPos pos) {
        return false;
    }

    @Inject(method = "mayPlaceOn", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$expandedPlacement(BlockState floor, BlockGetter level, BlockPos pos,
                                                          CallbackInfoReturnable<Boolean> cir) {
        if (!PlaceableBridge.loaded()) {
            return;
        }
        // The (Object) cast lets the mixin refer to itself as the DeadBushBlock it is merged into.
        BlockState state = ((DeadBushBlock) (Object) this).m_49966_();
        if (PlaceableBridge.shouldSkip(state, level)) {
            return;
        }
        if (PlaceableBridge.isValidFloor(floor, level, pos)) {
            cir.setReturnValue(true);
        }
    }
}
