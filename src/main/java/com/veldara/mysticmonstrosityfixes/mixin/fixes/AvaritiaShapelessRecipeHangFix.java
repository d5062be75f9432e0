/*
 * Replaces the Forge RecipeMatcher.findMatches call in the item-handler matches method of
 * Avaritia's shapeless table recipe with FastRecipeMatcher.findMatches. It takes the same input
 * list and ingredient list and returns the same kind of index array.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.avaritia.FastRecipeMatcher;

import committee.nova.mods.avaritia.common.crafting.recipe.ShapelessTableCraftingRecipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ShapelessTableCraftingRecipe.class, remap = false)
public class AvaritiaShapelessRecipeHangFix {
    /**
     * remap = false keeps these string names exactly as written, since the Avaritia method and the
     * Forge target are named without remapping.
     */
    @Redirect(method = "matches(Lnet/minecraftforge/items/IItemHandler;)Z", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/util/RecipeMatcher;findMatches(Ljava/util/List;Ljava/util/List;)[I"), remap = false)
    private int[] mmf$findMatches(List<ItemStack> inputs, List<Ingredient> ingredients) {
        return FastRecipeMatcher.findMatches(inputs, ingredients);
    }
}
