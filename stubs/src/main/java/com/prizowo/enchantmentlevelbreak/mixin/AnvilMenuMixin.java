// Stand-in for Enchantment Level Break's anvil mixin: combined levels are no longer capped at the max level.
package com.prizowo.enchantmentlevelbreak.mixin;

import net.minecraft.world.inventory.AnvilMenu;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(AnvilMenu.class)
public abstract class AnvilMenuMixin {
    @Redirect(method = "createResult", at = @At(value = "INVOKE", target = "Ljava/lang/Math;min(II)I"))
    private int enchantmentlevelbreak$uncapLevel(int level, int maxLevel) {
        return level;
    }
}
