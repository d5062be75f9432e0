/*
 * Generates, through a Mixin Accessor annotation, a method that returns
 * TransientCraftingContainer's private menu field; callers cast a container to this interface to
 * reach it.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.TransientCraftingContainer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Getter for the menu a crafting grid belongs to. */
@Mixin(TransientCraftingContainer.class)
public interface TransientCraftingContainerAccessor {
    @Accessor("menu")
    AbstractContainerMenu mmf$getMenu();
}
