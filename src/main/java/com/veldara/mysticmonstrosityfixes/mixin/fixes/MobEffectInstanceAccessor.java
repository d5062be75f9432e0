/*
 * Getter and setter Mixin accessors for the private hiddenEffect field. Because its type is
 * MobEffectInstance, a hidden effect can itself be cast to this interface and read in turn.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import net.minecraft.world.effect.MobEffectInstance;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads and sets the effect instance hidden under a stronger one of the same effect. */
@Mixin(MobEffectInstance.class)
public interface MobEffectInstanceAccessor {
    @Accessor("hiddenEffect")
    MobEffectInstance mysticmonstrosityfixes$getHiddenEffect();

    @Accessor("hiddenEffect")
    void mysticmonstrosityfixes$setHiddenEffect(MobEffectInstance hiddenEffect);
}
