/*
 * Replaces LivingEntity.removeAllEffects with a loop over a copy of the active effects, so
 * removing an effect does not change the collection being iterated. It returns true if any single
 * removal returned true.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import java.util.ArrayList;

import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(LivingEntity.class)
public abstract class LivingEntityRemoveAllEffectsCMEFix {
    @Inject(method = "removeAllEffects", at = @At("HEAD"), cancellable = true)
    private void mysticmonstrosityfixes$removeAllEffectsFromSnapshot(CallbackInfoReturnable<Boolean> cir) {
        LivingEntity self = (LivingEntity) (Object) this;
        // When the level's f_46443_ flag is set, nothing is removed and false is returned; the
        // original body is skipped in both branches.
        if (self.m_9236_().f_46443_) {
            cir.setReturnValue(false);
            return;
        }

        boolean removed = false;
        for (MobEffectInstance effect : new ArrayList<>(self.m_21220_()))
            removed |= self.m_21195_(effect.m_19544_());
        cir.setReturnValue(removed);
    }
}
