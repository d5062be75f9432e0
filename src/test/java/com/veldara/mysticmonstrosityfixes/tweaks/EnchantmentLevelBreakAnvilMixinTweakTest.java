/*
 * Runs one anvil combination and asserts that the result level stays at the enchantment's cap.
 */
package com.veldara.mysticmonstrosityfixes.tweaks;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.world.inventory.AnvilMenu;

import org.junit.jupiter.api.Test;

class EnchantmentLevelBreakAnvilMixinTweakTest {
    @Test
    void anvilCombiningStaysCappedWithEnchantmentLevelBreakLoaded() {
        // Enchantment Level Break's config lists its anvil mixin, which would let two level 5
        // enchantments with max level 5 combine to 6; the tweak took the mixin out of its config.
        AnvilMenu menu = new AnvilMenu();
        menu.setInputs(5, 5, 5);
        menu.createResult();
        // A result of 6 would mean the removed mixin still took effect.
        assertEquals(5, menu.getResultLevel());
    }
}
