/*
 * Accessor mixin that lets other code replace the Forge condition context on an existing
 * RecipeManager.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.crafting.conditions.ICondition;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Setter for the recipe manager's Forge condition context. */
@Mixin(RecipeManager.class)
public interface RecipeManagerConditionContextAccessor {
    @Accessor(value = "context", remap = false)
    @Mutable
    void mysticmonstrosityfixes$setConditionContext(ICondition.IContext context);
}
