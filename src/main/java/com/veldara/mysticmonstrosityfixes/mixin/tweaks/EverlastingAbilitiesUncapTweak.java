/*
 * Raises the level cap in DefaultMutableAbilityStore.addAbility by redirecting two calls inside
 * it. The max-level lookup goes through EverlastingAbilitiesUncapper, which may return
 * Integer.MAX_VALUE. The Math.min clamp is replaced by one that adds the store's existing level to
 * the incoming ability's level before clamping.
 */
package com.veldara.mysticmonstrosityfixes.mixin.tweaks;

import com.veldara.mysticmonstrosityfixes.tweaks.EverlastingAbilitiesUncapper;

import org.cyclops.everlastingabilities.api.Ability;
import org.cyclops.everlastingabilities.api.IAbilityType;
import org.cyclops.everlastingabilities.api.capability.DefaultMutableAbilityStore;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = DefaultMutableAbilityStore.class, remap = false)
public abstract class EverlastingAbilitiesUncapTweak {
    @Redirect(
            method = "addAbility",
            at = @At(value = "INVOKE", target = "Lorg/cyclops/everlastingabilities/api/IAbilityType;getMaxLevelInfinitySafe()I"),
            remap = false
    )
    private int mysticmonstrosityfixes$uncapMax(final IAbilityType abilityType) {
        // For an uncapped type this yields Integer.MAX_VALUE, which is the max the clamp below
        // receives.
        return EverlastingAbilitiesUncapper.maxLevelOrInfinitySafe(abilityType);
    }

    @Redirect(
            method = "addAbility",
            at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(II)I"),
            remap = false
    )
    private int mysticmonstrosityfixes$clampTotal(final int current, final int max,
            final Ability ability) {
        // Sum as long so an uncapped level cannot overflow before clamping
        final long total = (long) ((DefaultMutableAbilityStore) (Object) this)
                .getAbility(ability.getAbilityType()).getLevel() + ability.getLevel();
        // Example: existing level Integer.MAX_VALUE - 1 plus 5 gives a long above the int range;
        // min against Integer.MAX_VALUE brings it back before the cast.
        return (int) Math.min(total, max);
    }
}
