// Stand-in for Everlasting Abilities' ContainerScreenAbilityContainer: the tooltip lines of an ability.
package org.cyclops.everlastingabilities.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.cyclops.cyclopscore.client.gui.container.ContainerScreenExtended;
import org.cyclops.everlastingabilities.api.Ability;
import org.cyclops.everlastingabilities.api.IAbilityType;

public class ContainerScreenAbilityContainer extends ContainerScreenExtended {
    /** The lines drawn when hovering an ability: its name, then "Level current / max". */
    public List<Component> getAbilityTooltip(Ability ability) {
        IAbilityType abilityType = ability.getAbilityType();
        List<Component> lines = new ArrayList<>();
        lines.add(Component.m_237110_(abilityType.getTranslationKey()));
        lines.add(Component.m_237110_("general.everlastingabilities.level", ability.getLevel(),
                abilityType.getMaxLevel() < 0 ? "Inf" : abilityType.getMaxLevel()));
        return lines;
    }
}
