// Stand-in for FastRecipes' mixin that puts its recipe manager in the server's resources.
package dev.sixik.fastrecipes.mixin;

import dev.sixik.fastrecipes.FastRecipeManager;

import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.crafting.conditions.ICondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = ReloadableServerResources.class, remap = false)
public abstract class ReloadableServerResourcesMixin {
    @Redirect(method = "<init>", at = @At(value = "NEW",
            target = "(Lnet/minecraftforge/common/crafting/conditions/ICondition$IContext;)Lnet/minecraft/world/item/crafting/RecipeManager;"))
    private RecipeManager fastrecipes$createManager(ICondition.IContext context) {
        return new FastRecipeManager();
    }
}
