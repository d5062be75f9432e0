/*
 * Replaces the Forge RecipeMatcher.findMatches calls in both the singularity and standard match
 * paths of Avaritia's infinity catalyst recipe with FastRecipeMatcher.findMatches. The same input
 * stacks and ingredients go in, and its index array is returned to the recipe in place of Forge's.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.avaritia.FastRecipeMatcher;

import committee.nova.mods.avaritia.common.crafting.recipe.InfinityCatalystCraftRecipe;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = InfinityCatalystCraftRecipe.class, remap = false)
public class AvaritiaCatalystRecipeHangFix {
    /**
     * The full descriptor selects one method, and the INVOKE target limits the redirect to the
     * findMatches call inside it.
     */
    @Redirect(method = "matchesSingularityRecipe(Lnet/minecraft/world/Container;)Z", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/util/RecipeMatcher;findMatches(Ljava/util/List;Ljava/util/List;)[I"), remap = false)
    private int[] mmf$findSingularityMatches(List<ItemStack> inputs, List<Ingredient> ingredients) {
        // The recipe reads this array as it would Forge's result, so FastRecipeMatcher has to keep
        // that contract: input indices per ingredient, or null when nothing matches.
        return FastRecipeMatcher.findMatches(inputs, ingredients);
    }

    @Redirect(method = "matchesStandardRecipe(Lnet/minecraft/world/Container;)Z", at = @At(value = "INVOKE", target = "Lnet/minecraftforge/common/util/RecipeMatcher;findMatches(Ljava/util/List;Ljava/util/List;)[I"), remap = false)
    private int[] mmf$findStandardMatches(List<ItemStack> inputs, List<Ingredient> ingredients) {
        return FastRecipeMatcher.findMatches(inputs, ingredients);
    }
}
