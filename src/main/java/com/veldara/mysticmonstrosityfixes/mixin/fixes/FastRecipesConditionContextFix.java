/*
 * At the end of every ReloadableServerResources constructor, passes this object's condition
 * context to its recipe manager, but only when that manager's runtime class is the
 * FastRecipeManager class.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.crafting.conditions.ICondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = ReloadableServerResources.class, priority = 750)
public abstract class FastRecipesConditionContextFix {
    private static final String FAST_RECIPE_MANAGER = "dev.sixik.fastrecipes.FastRecipeManager";

    @Shadow(remap = false) public abstract ICondition.IContext getConditionContext();

    @Shadow public abstract RecipeManager m_206887_();

    @Inject(method = "<init>", at = @At("TAIL"))
    private void mysticmonstrosityfixes$restoreConditionContext(CallbackInfo callback) {
        RecipeManager manager = this.m_206887_();
        // The class name is compared as an exact string, so subclasses do not match, and the check
        // never has to load that class.
        if (manager != null && FAST_RECIPE_MANAGER.equals(manager.getClass().getName())) {
            ((RecipeManagerConditionContextAccessor) manager).mysticmonstrosityfixes$setConditionContext(this.getConditionContext());
        }
    }
}
