// Stand-in for Minecraft's ReloadableServerResources (with Forge's condition context): only the members the mod calls.
package net.minecraft.server;

import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraftforge.common.crafting.conditions.ICondition;

public class ReloadableServerResources {
    private final ICondition.IContext context = new ICondition.IContext() {
    };
    private final RecipeManager recipes;

    public ReloadableServerResources() {
        this.recipes = new RecipeManager(this.context);
    }

    public ICondition.IContext getConditionContext() {
        return context;
    }

    /** getRecipeManager */
    public RecipeManager m_206887_() {
        return recipes;
    }
}
