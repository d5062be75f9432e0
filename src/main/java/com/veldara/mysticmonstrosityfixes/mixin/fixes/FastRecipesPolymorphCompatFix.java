/*
 * Routes the two recipe lookups of the FastRecipeManager class through Polymorph's recipe
 * selection. Both hooks run at the head of their lookup and follow the same order. A block-entity
 * container asks RecipeSelection for that block entity's recipe. A crafting grid finds the player
 * through the menu's slots and asks for that player's recipe. Any other container, or any case
 * that sets no return value, falls through to the manager's own lookup.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.illusivesoulworks.polymorph.common.crafting.RecipeSelection;
import com.mojang.datafixers.util.Pair;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(targets = "dev.sixik.fastrecipes.FastRecipeManager", remap = false)
public abstract class FastRecipesPolymorphCompatFix {

    /**
     * Variant that also takes a recipe id; the id passed in is paired unchanged with whatever
     * recipe is selected.
     */
    @Inject(method = "m_220248_(Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/Container;Lnet/minecraft/world/level/Level;Lnet/minecraft/resources/ResourceLocation;)Ljava/util/Optional;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private <C extends Container, T extends Recipe<C>> void mmf$getSelectedRecipeById(
            RecipeType<T> recipeType,
            C container,
            Level level,
            ResourceLocation resourceLocation,
            CallbackInfoReturnable<Optional<Pair<ResourceLocation, T>>> callback
    ) {
        // The return value is set only when a recipe is present, so an empty selection lets the
        // original lookup run.
        if (container instanceof BlockEntity blockEntity) {
            RecipeSelection.getBlockEntityRecipe(recipeType, container, level, blockEntity)
                    .ifPresent(recipe -> callback.setReturnValue(Optional.of(Pair.of(resourceLocation, recipe))));
            // Returning here means a block-entity container is never treated as a crafting grid,
            // even when it has no selection.
            return;
        }

        if (container instanceof TransientCraftingContainer craftingContainer) {
            AbstractContainerMenu menu = ((TransientCraftingContainerAccessor) craftingContainer).mmf$getMenu();
            Player player = mmf$findPlayer(menu);
            // The override applies only when a player was found and the player's f_36096_ field
            // refers to this very menu; otherwise the original lookup runs.
            if (player != null && player.f_36096_ == menu) {
                // Unlike the block-entity path, the result is set even when it is empty, so a
                // crafting grid with a player never falls back to the original lookup.
                callback.setReturnValue(RecipeSelection.getPlayerRecipe(
                                menu, recipeType, container, level, player
                        ).map(recipe -> Pair.of(resourceLocation, recipe)));
            }
        }
    }

    /**
     * Same decision order as the id variant, but it returns the recipe alone, without pairing it
     * with an id.
     */
    @Inject(method = "m_44015_(Lnet/minecraft/world/item/crafting/RecipeType;Lnet/minecraft/world/Container;Lnet/minecraft/world/level/Level;)Ljava/util/Optional;",
            at = @At("HEAD"), cancellable = true, remap = false)
    private <C extends Container, T extends Recipe<C>> void mmf$getSelectedRecipe(
            RecipeType<T> recipeType,
            C container,
            Level level,
            CallbackInfoReturnable<Optional<T>> callback
    ) {
        if (container instanceof BlockEntity blockEntity) {
            RecipeSelection.getBlockEntityRecipe(recipeType, container, level, blockEntity)
                    .ifPresent(recipe -> callback.setReturnValue(Optional.of(recipe)));
            return;
        }

        if (container instanceof TransientCraftingContainer craftingContainer) {
            AbstractContainerMenu menu = ((TransientCraftingContainerAccessor) craftingContainer).mmf$getMenu();
            Player player = mmf$findPlayer(menu);
            if (player != null && player.f_36096_ == menu) {
                callback.setReturnValue(RecipeSelection.getPlayerRecipe(
                        menu, recipeType, container, level, player
                ));
            }
        }
    }

    /**
     * Scans the slots in order and returns the f_35978_ of the first slot backed by an Inventory;
     * a menu with no such slot yields null.
     */
    private static Player mmf$findPlayer(AbstractContainerMenu menu) {
        for (Slot slot : menu.f_38839_) {
            if (slot.f_40218_ instanceof Inventory inventory) return inventory.f_35978_;
        }
        return null;
    }
}
