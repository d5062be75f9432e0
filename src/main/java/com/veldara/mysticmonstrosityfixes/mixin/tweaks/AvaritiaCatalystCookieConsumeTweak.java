/*
 * Takes one item off the stack that InfinityCatalystCookieItem.m_5922_ returns. The injector runs
 * at RETURN and reads that stack. It leaves the stack alone when it is already empty, or when the
 * entity is a Player whose m_150110_().f_35937_ flag is set. Otherwise it shrinks the stack by one
 * and returns ItemStack.f_41583_ when nothing is left.
 */
package com.veldara.mysticmonstrosityfixes.mixin.tweaks;

import com.committee.nova.avaritia_delight.item.InfinityCatalystCookieItem;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = InfinityCatalystCookieItem.class, remap = false)
public class AvaritiaCatalystCookieConsumeTweak {
    @Inject(method = "m_5922_", at = @At("RETURN"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$consumeCookie(final ItemStack stack, final Level level,
            final LivingEntity entity,
            final CallbackInfoReturnable<ItemStack> callback) {
        final ItemStack result = callback.getReturnValue();
        // A stack that is already empty is returned untouched.
        if (result.m_41619_()) {
            return;
        }

        // Players with this flag set keep the full stack; entities that are not players always
        // fall through to the shrink.
        if (entity instanceof Player player && player.m_150110_().f_35937_) {
            return;
        }

        // Example: a returned stack of 3 becomes 2 and is returned as is; a stack of 1 becomes
        // empty and is replaced just below.
        result.m_41774_(1);
        // If shrinking leaves it empty, ItemStack.f_41583_ is returned in its place.
        if (result.m_41619_()) {
            callback.setReturnValue(ItemStack.f_41583_);
        }
    }
}
