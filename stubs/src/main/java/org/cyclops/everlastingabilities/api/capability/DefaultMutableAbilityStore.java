// Stand-in for Everlasting Abilities' DefaultMutableAbilityStore: a player's abilities, each capped at its max level.
package org.cyclops.everlastingabilities.api.capability;

import java.util.LinkedHashMap;
import java.util.Map;

import org.cyclops.everlastingabilities.api.Ability;
import org.cyclops.everlastingabilities.api.IAbilityType;

public class DefaultMutableAbilityStore {
    private final Map<IAbilityType, Ability> abilities = new LinkedHashMap<>();

    /** The stored ability of this type, level 0 when absent. */
    public Ability getAbility(IAbilityType abilityType) {
        Ability ability = abilities.get(abilityType);
        return ability != null ? ability : new Ability(abilityType, 0);
    }

    /** Adds levels up to the type's cap and returns the part that was added. */
    public Ability addAbility(Ability ability) {
        IAbilityType abilityType = ability.getAbilityType();
        int currentLevel = getAbility(abilityType).getLevel();
        int maxLevel = abilityType.getMaxLevelInfinitySafe();
        int level = Math.min(currentLevel + ability.getLevel(), maxLevel);
        abilities.put(abilityType, new Ability(abilityType, level));
        return new Ability(abilityType, level - currentLevel);
    }
}
