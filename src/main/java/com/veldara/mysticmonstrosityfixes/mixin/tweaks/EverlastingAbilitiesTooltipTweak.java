/*
 * Intercepts every List.add inside ContainerScreenAbilityContainer.getAbilityTooltip so each
 * tooltip line is passed through EverlastingAbilitiesUncapper.rewriteLevelLine before it lands in
 * the list.
 */
package com.veldara.mysticmonstrosityfixes.mixin.tweaks;

import com.veldara.mysticmonstrosityfixes.tweaks.EverlastingAbilitiesUncapper;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.cyclops.everlastingabilities.client.gui.ContainerScreenAbilityContainer;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ContainerScreenAbilityContainer.class, remap = false)
public abstract class EverlastingAbilitiesTooltipTweak {
    /**
     * Each line goes through the uncapper as it is added, which rewrites only the level line.
     */
    @Redirect(
            method = "getAbilityTooltip",
            at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z"),
            remap = false
    )
    private boolean mysticmonstrosityfixes$uncapLevelLine(final List<Component> tooltip, final Object line) {
        // The partly built list is passed along so the rewrite can look at earlier lines; add's
        // boolean result goes back to the caller unchanged.
        return tooltip.add(EverlastingAbilitiesUncapper.rewriteLevelLine(tooltip, (Component) line));
    }
}
