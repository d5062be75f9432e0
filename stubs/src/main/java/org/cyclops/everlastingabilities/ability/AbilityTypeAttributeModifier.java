// Stand-in for Everlasting Abilities' AbilityTypeAttributeModifier: one attribute modifier per level up to the max.
package org.cyclops.everlastingabilities.ability;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.ai.attributes.AttributeModifier;

import org.cyclops.everlastingabilities.api.IAbilityType;

public class AbilityTypeAttributeModifier implements IAbilityType {
    private final String translationKey;
    private final int maxLevel;
    private final double amountFactor;
    private final AttributeModifier.Operation operation;
    private final Map<Integer, AttributeModifier> attributeModifiers = new HashMap<>();

    public AbilityTypeAttributeModifier(String translationKey, int maxLevel, double amountFactor,
            AttributeModifier.Operation operation) {
        this.translationKey = translationKey;
        this.maxLevel = maxLevel;
        this.amountFactor = amountFactor;
        this.operation = operation;
        for (int level = 1; level <= maxLevel; level++) {
            attributeModifiers.put(level, new AttributeModifier(
                    "everlastingabilities:modifier_" + translationKey + "_" + level, amountFactor * level, operation));
        }
    }

    @Override
    public String getTranslationKey() {
        return translationKey;
    }

    @Override
    public int getMaxLevel() {
        return maxLevel;
    }

    public double getAmountFactor() {
        return amountFactor;
    }

    public AttributeModifier.Operation getOperation() {
        return operation;
    }

    /** The modifier applied to a player holding this ability at the given level, null past the max. */
    public AttributeModifier getAttributeModifier(int level) {
        return attributeModifiers.get(level);
    }
}
