// Stand-in for Minecraft's RecipeManager (with Forge's condition context): only the members the mod calls.
package net.minecraft.world.item.crafting;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.crafting.conditions.ICondition;

public class RecipeManager {
    private final ICondition.IContext context;
    protected final List<Recipe<?>> recipes = new ArrayList<>();

    public RecipeManager(ICondition.IContext context) {
        this.context = context;
    }

    public RecipeManager() {
        this(ICondition.IContext.EMPTY);
    }

    /** replaceRecipes */
    public void m_44024_(Iterable<Recipe<?>> replacements) {
        recipes.clear();
        replacements.forEach(recipes::add);
    }

    /** getRecipeFor: the first recipe of the type that matches. */
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> recipe : recipes) {
            if (recipe.m_6671_() == type && ((T) recipe).m_5818_(container, level)) return Optional.of((T) recipe);
        }
        return Optional.empty();
    }

    /** getRecipeFor with the last used recipe's id. */
    public <C extends Container, T extends Recipe<C>> Optional<Pair<ResourceLocation, T>> m_220248_(RecipeType<T> type, C container, Level level, ResourceLocation last) {
        // The last id is ignored and the search starts from the first recipe, while Minecraft
        // tries the recipe of that id first.
        return m_44015_(type, container, level).map(recipe -> Pair.of(recipe.m_6423_(), recipe));
    }
}
