/*
 * Replaces AbilityTypeAttributeModifier.getAttributeModifier outright: each call returns what
 * EverlastingAbilitiesUncapper.modifierForLevel produces from the ability type, the requested
 * level and the type's own per-level modifier map.
 */
package com.veldara.mysticmonstrosityfixes.mixin.tweaks;

import com.veldara.mysticmonstrosityfixes.tweaks.EverlastingAbilitiesUncapper;

import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.cyclops.everlastingabilities.ability.AbilityTypeAttributeModifier;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = AbilityTypeAttributeModifier.class, remap = false)
public abstract class EverlastingAbilitiesAttributeTweak {
    /**
     * Shadowed, not copied, so the uncapper is handed the target's own final map instance.
     */
    @Shadow(remap = false)
    @Final
    private Map<Integer, AttributeModifier> attributeModifiers;

    /**
     * Levels past the type's own max get a modifier too, built and cached by the uncapper.
     */
    @Inject(method = "getAttributeModifier", at = @At("HEAD"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$uncappedModifier(final int level,
            final CallbackInfoReturnable<AttributeModifier> cir) {
        // Setting the return value in a cancellable HEAD injection cancels the original body, so
        // every level goes through the uncapper, not only those past the max.
        cir.setReturnValue(EverlastingAbilitiesUncapper.modifierForLevel(
                (AbilityTypeAttributeModifier) (Object) this, level, attributeModifiers));
    }
}
