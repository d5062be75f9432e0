// Stand-in for FastRecipes' recipe manager: only the members the mod calls. Looks recipes up by type
// from an index; built without a condition context.
package dev.sixik.fastrecipes;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public class FastRecipeManager extends RecipeManager {
    private final Map<RecipeType<?>, List<Recipe<?>>> byType = new HashMap<>();

    @Override
    public void m_44024_(Iterable<Recipe<?>> replacements) {
        super.m_44024_(replacements);
        byType.clear();
        for (Recipe<?> recipe : recipes) byType.computeIfAbsent(recipe.m_6671_(), ignored -> new ArrayList<>()).add(recipe);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (Recipe<?> recipe : byType.getOrDefault(type, List.of())) {
            if (((T) recipe).m_5818_(container, level)) return Optional.of((T) recipe);
        }
        return Optional.empty();
    }

    @Override
    public <C extends Container, T extends Recipe<C>> Optional<Pair<ResourceLocation, T>> m_220248_(RecipeType<T> type, C container, Level level, ResourceLocation last) {
        return m_44015_(type, container, level).map(recipe -> Pair.of(recipe.m_6423_(), recipe));
    }
}
