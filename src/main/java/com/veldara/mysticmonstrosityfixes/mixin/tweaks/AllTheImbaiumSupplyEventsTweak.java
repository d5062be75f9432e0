/*
 * Cancels SupplyEvents.onAdvancementEarned at its head, so earning an advancement runs none of
 * that handler's body.
 */
package com.veldara.mysticmonstrosityfixes.mixin.tweaks;

import cn.sd.jrz.alltheimbaium.setup.SupplyEvents;

import net.minecraftforge.event.entity.player.AdvancementEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = SupplyEvents.class, remap = false)
public abstract class AllTheImbaiumSupplyEventsTweak {
    @Inject(method = "onAdvancementEarned", at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$disableAdvancementGain(
            final AdvancementEvent.AdvancementEarnEvent event, final CallbackInfo ci) {
        // Nothing in the handler runs before this point, so the event reaches later listeners
        // exactly as it arrived here.
        ci.cancel();
    }
}
