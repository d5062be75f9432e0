/*
 * Takes over the library's addOrMergePotionEffect completely, because the original body is always
 * cancelled. The effect is either added as given or merged with the one the entity already has. A
 * merge builds a new instance from the existing one, keeping its flags, factor data and curative
 * items, combining amplifier and duration, and deep-copying the hidden-effect chain through
 * copyHidden.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = "com.lothrazar.library.util.EntityUtil", remap = false)
public class FLibPotionEffectRaceFix {

    @Inject(method = "addOrMergePotionEffect(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/effect/MobEffectInstance;)V",
            at = @At("HEAD"), cancellable = true, remap = false)
    private static void mysticmonstrosityfixes$mergePotionEffect(LivingEntity entity, MobEffectInstance toApply, CallbackInfo callback) {
        // Cancelling before the null checks means the original method never runs, not even for
        // null input.
        callback.cancel();
        if (entity == null || toApply == null) return;

        MobEffect effect = toApply.m_19544_();
        if (effect == null) return;

        MobEffectInstance existing = entity.m_21124_(effect);
        // With no current instance of this effect, the incoming instance is added as it is, with
        // no merging.
        if (existing == null) {
            entity.m_7292_(toApply);
            return;
        }

        // The higher amplifier wins and the durations add up: existing amplifier 1 with duration
        // 200 plus incoming amplifier 0 with duration 100 gives amplifier 1 with duration 300.
        int amplifier = Math.max(existing.m_19564_(), toApply.m_19564_());
        int duration = toApply.m_19557_() + existing.m_19557_();
        MobEffectInstance merged = new MobEffectInstance(existing.m_19544_(), duration, amplifier,
                existing.m_19571_(), existing.m_19572_(), existing.m_19575_(), copyHidden(existing), existing.m_216895_());
        List<ItemStack> curativeItems = existing.getCurativeItems();
        // The list is copied into a new ArrayList, so later changes to the merged instance's
        // curative items leave the existing instance's list untouched.
        if (curativeItems != null) merged.setCurativeItems(new ArrayList<>(curativeItems));
        entity.m_7292_(merged);
    }

    /**
     * Copies each link of the hidden-effect chain and relinks the copies recursively; a null
     * hidden effect ends the recursion and returns null.
     */
    @Unique
    private static MobEffectInstance copyHidden(MobEffectInstance effect) {
        MobEffectInstance hidden = ((MobEffectInstanceAccessor) effect).mysticmonstrosityfixes$getHiddenEffect();
        if (hidden == null) return null;
        MobEffectInstance copy = new MobEffectInstance(hidden);
        ((MobEffectInstanceAccessor) copy).mysticmonstrosityfixes$setHiddenEffect(copyHidden(hidden));
        return copy;
    }
}
