/*
 * Decides which ability types lose their level cap and supplies the values needed for them.
 * isUncapped backs maxLevelOrInfinitySafe, which reports Integer.MAX_VALUE, and modifierForLevel,
 * which builds and caches attribute modifiers for levels not already cached. rewriteLevelLine
 * swaps a tooltip's level line to UNCAPPED_LEVEL_TRANSLATION_KEY when its arguments show a level
 * above 1 or "Inf".
 */
package com.veldara.mysticmonstrosityfixes.tweaks;

import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.cyclops.everlastingabilities.ability.AbilityTypeAttributeModifier;
import org.cyclops.everlastingabilities.api.IAbilityType;

public final class EverlastingAbilitiesUncapper {
    private static final String RESISTANCE_TRANSLATION_KEY = "ability.everlastingabilities.resistance";
    private static final String LEVEL_TRANSLATION_KEY = "general.everlastingabilities.level";
    private static final String UNCAPPED_LEVEL_TRANSLATION_KEY = "general.mysticmonstrosityfixes.level";

    private EverlastingAbilitiesUncapper() {
    }

    public static boolean isUncapped(final IAbilityType abilityType) {
        final int maxLevel = abilityType.getMaxLevel();
        // A negative max counts as uncapped, as does any max above 1 except on the resistance
        // type; a max of 0 or 1 stays capped. Example: max 5 is uncapped on most types but not on
        // resistance.
        return maxLevel < 0
                || (maxLevel > 1 && !RESISTANCE_TRANSLATION_KEY.equals(abilityType.getTranslationKey()));
    }

    public static int maxLevelOrInfinitySafe(final IAbilityType abilityType) {
        return isUncapped(abilityType) ? Integer.MAX_VALUE : abilityType.getMaxLevelInfinitySafe();
    }

    public static AttributeModifier modifierForLevel(final AbilityTypeAttributeModifier abilityType,
            final int level, final Map<Integer, AttributeModifier> cachedModifiers) {
        AttributeModifier modifier = cachedModifiers.get(level);
        // A cached modifier is always used first. New ones are made only for uncapped types, so a
        // capped type with no cached entry gets null. Example: factor 0.5 at level 7 gives an
        // amount of 3.5.
        if (modifier == null && isUncapped(abilityType)) {
            modifier = new AttributeModifier(
                    "everlastingabilities:modifier_" + abilityType.getTranslationKey() + "_" + level,
                    abilityType.getAmountFactor() * level, abilityType.getOperation());
            cachedModifiers.put(level, modifier);
        }
        return modifier;
    }

    public static Component rewriteLevelLine(final List<Component> tooltip, final Component level) {
        // Leaves level as is unless its m_214077_ contents are TranslatableContents whose
        // m_237508_ equals LEVEL_TRANSLATION_KEY.
        if (tooltip == null || !(level.m_214077_() instanceof final TranslatableContents levelContents)
                || !LEVEL_TRANSLATION_KEY.equals(levelContents.m_237508_())) {
            return level;
        }

        // Any tooltip line carrying the resistance key keeps the original line, matching the
        // resistance exception in isUncapped.
        for (final Component line : tooltip) {
            if (line.m_214077_() instanceof final TranslatableContents contents
                    && RESISTANCE_TRANSLATION_KEY.equals(contents.m_237508_())) {
                return level;
            }
        }

        final Object[] args = levelContents.m_237523_();
        // Requires an Integer current level first and a second argument that isUncappedMaxValue
        // accepts; only the current level is carried into the new line.
        if (args.length < 2 || !(args[0] instanceof final Integer current) || !isUncappedMaxValue(args[1])) {
            return level;
        }

        return Component.m_237110_(UNCAPPED_LEVEL_TRANSLATION_KEY, current);
    }

    private static boolean isUncappedMaxValue(final Object maxLevel) {
        // Example: "Inf" or an Integer 2 passes; an Integer 1 or any other type does not.
        return "Inf".equals(maxLevel) || maxLevel instanceof final Integer max && max > 1;
    }
}
