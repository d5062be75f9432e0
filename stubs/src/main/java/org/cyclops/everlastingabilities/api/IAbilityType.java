// Stand-in for Everlasting Abilities' IAbilityType: a kind of ability with its level cap (-1: none).
package org.cyclops.everlastingabilities.api;

public interface IAbilityType {
    String getTranslationKey();

    int getMaxLevel();

    default int getMaxLevelInfinitySafe() {
        return getMaxLevel() < 0 ? Integer.MAX_VALUE : getMaxLevel();
    }
}
