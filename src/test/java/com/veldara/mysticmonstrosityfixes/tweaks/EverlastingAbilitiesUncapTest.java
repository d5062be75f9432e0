/*
 * Checks the uncapping of abilities. Levels added to a store sum past an ability's cap, except for
 * resistance and single-level abilities, and the sum clamps at Integer.MAX_VALUE instead of
 * overflowing. Attribute modifiers past the cap are built from the per-level amount and cached,
 * and the tooltip's level line names only the current level through a new translation key. SPEED,
 * RESISTANCE and FLIGHT are shared fixtures: the first two take 5 and 0.5 in their constructors,
 * and FLIGHT takes 1 and 1.0.
 */
package com.veldara.mysticmonstrosityfixes.tweaks;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.cyclops.everlastingabilities.ability.AbilityTypeAttributeModifier;
import org.cyclops.everlastingabilities.api.Ability;
import org.cyclops.everlastingabilities.api.capability.DefaultMutableAbilityStore;
import org.cyclops.everlastingabilities.client.gui.ContainerScreenAbilityContainer;
import org.junit.jupiter.api.Test;

class EverlastingAbilitiesUncapTest {
    private static final AbilityTypeAttributeModifier SPEED = new AbilityTypeAttributeModifier(
            "ability.everlastingabilities.speed", 5, 0.5D, AttributeModifier.Operation.ADDITION);
    private static final AbilityTypeAttributeModifier RESISTANCE = new AbilityTypeAttributeModifier(
            "ability.everlastingabilities.resistance", 5, 0.5D, AttributeModifier.Operation.ADDITION);
    private static final AbilityTypeAttributeModifier FLIGHT = new AbilityTypeAttributeModifier(
            "ability.everlastingabilities.flight", 1, 1.0D, AttributeModifier.Operation.ADDITION);

    @Test
    void levelsGoPastTheMaxExceptResistanceAndSingleLevelAbilitiesAndClamp() {
        DefaultMutableAbilityStore store = new DefaultMutableAbilityStore();
        store.addAbility(new Ability(SPEED, 4));
        store.addAbility(new Ability(SPEED, 3));
        // 4 + 3 gives 7, past the 5 that SPEED's constructor was given, so adding sums levels
        // without a cap.
        assertEquals(7, store.getAbility(SPEED).getLevel());

        store.addAbility(new Ability(RESISTANCE, 4));
        store.addAbility(new Ability(RESISTANCE, 3));
        // RESISTANCE stays capped: 4 + 3 comes back as 5.
        assertEquals(5, store.getAbility(RESISTANCE).getLevel());
        store.addAbility(new Ability(FLIGHT, 1));
        store.addAbility(new Ability(FLIGHT, 1));
        // Two level 1 adds leave FLIGHT at 1, since single-level abilities keep their cap.
        assertEquals(1, store.getAbility(FLIGHT).getLevel());

        AbilityTypeAttributeModifier strength = new AbilityTypeAttributeModifier(
                "ability.everlastingabilities.strength", 5, 1.0D, AttributeModifier.Operation.ADDITION);
        store.addAbility(new Ability(strength, 2_000_000_000));
        store.addAbility(new Ability(strength, 500_000_000));
        // 2,000,000,000 + 500,000,000 is more than an int holds; the level must clamp to
        // Integer.MAX_VALUE rather than wrap to a negative number.
        assertEquals(Integer.MAX_VALUE, store.getAbility(strength).getLevel());
    }

    @Test
    void modifierPastTheMaxIsBuiltAndCached() {
        AttributeModifier modifier = SPEED.getAttributeModifier(12);
        // 12 levels times 0.5 gives 6.0, past the 2.5 that level 5 would give.
        assertEquals(6.0D, modifier.m_22218_());
        // Asking again for level 12 returns the same instance, so modifiers past the cap are
        // cached like the others.
        assertSame(modifier, SPEED.getAttributeModifier(12));
    }

    @Test
    void tooltipLevelLineShowsOnlyTheCurrentLevel() throws Exception {
        List<Component> tooltip = new ContainerScreenAbilityContainer().getAbilityTooltip(new Ability(SPEED, 12));
        // Entry 1 of the tooltip holds the level line, whose contents are cast to
        // TranslatableContents to read its key and arguments.
        TranslatableContents level = (TranslatableContents) tooltip.get(1).m_214077_();
        assertEquals("general.mysticmonstrosityfixes.level", level.m_237508_());
        // The only argument is 12, the current level, with no maximum beside it.
        assertArrayEquals(new Object[] {12}, level.m_237523_());

        List<Component> resistance = new ContainerScreenAbilityContainer().getAbilityTooltip(new Ability(RESISTANCE, 5));
        // Capped abilities, here RESISTANCE at 5 and FLIGHT at 1, keep the original
        // everlastingabilities key.
        assertEquals("general.everlastingabilities.level",
                ((TranslatableContents) resistance.get(1).m_214077_()).m_237508_());
        List<Component> flight = new ContainerScreenAbilityContainer().getAbilityTooltip(new Ability(FLIGHT, 1));
        assertEquals("general.everlastingabilities.level",
                ((TranslatableContents) flight.get(1).m_214077_()).m_237508_());

        // The new key needs an en_us entry; "Level %s" takes the single argument checked above.
        try (InputStreamReader reader = new InputStreamReader(getClass().getResourceAsStream(
                "/assets/mysticmonstrosityfixes/lang/en_us.json"), StandardCharsets.UTF_8)) {
            JsonObject lang = JsonParser.parseReader(reader).getAsJsonObject();
            assertEquals("Level %s", lang.get("general.mysticmonstrosityfixes.level").getAsString());
        }
    }
}
