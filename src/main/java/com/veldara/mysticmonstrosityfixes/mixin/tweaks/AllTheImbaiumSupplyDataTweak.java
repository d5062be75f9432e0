/*
 * Zeroes the supply figures that SupplyData reports and blocks its two ways of adding supply. Each
 * injector runs at the head of a static target. tickSecond and addMax are cancelled before their
 * bodies run. getMax, getUsed and getRemaining return 0 without running theirs, so callers of
 * those three see a player with no supply.
 */
package com.veldara.mysticmonstrosityfixes.mixin.tweaks;

import cn.sd.jrz.alltheimbaium.setup.SupplyData;

import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = SupplyData.class, remap = false)
public abstract class AllTheImbaiumSupplyDataTweak {
    /**
     * Cancelling at HEAD skips the whole per-second body, so no timed increase is applied to the
     * player on any tick.
     */
    @Inject(method = "tickSecond", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$disableTimedGain(final Player player,
            final CallbackInfo ci) {
        ci.cancel();
    }

    @Inject(method = "addMax", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$disableGain(final Player player, final int amount,
            final CallbackInfo ci) {
        ci.cancel();
    }

    @Inject(method = "getMax", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$zeroMax(final Player player,
            final CallbackInfoReturnable<Integer> cir) {
        // setReturnValue on a cancellable callback ends the target at once, so the stored maximum
        // is never read; the two getters below work the same way.
        cir.setReturnValue(0);
    }

    @Inject(method = "getUsed", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$zeroUsed(final Player player,
            final CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(0);
    }

    @Inject(method = "getRemaining", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$zeroRemaining(final Player player,
            final CallbackInfoReturnable<Integer> cir) {
        cir.setReturnValue(0);
    }
}
