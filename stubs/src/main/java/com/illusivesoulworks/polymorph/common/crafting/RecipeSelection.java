// Stand-in for Polymorph's recipe selection: only the members the mod calls. Keeps the recipe each
// player or block entity selected and gives it back while it still fits the container.
package com.illusivesoulworks.polymorph.common.crafting;

import java.util.Map;
import java.util.Optional;
import java.util.WeakHashMap;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class RecipeSelection {
    private static final Map<Object, Recipe<?>> SELECTED = new WeakHashMap<>();

    /** The selection a player or block entity made in Polymorph's widget. */
    public static synchronized void select(Object owner, Recipe<?> recipe) {
        SELECTED.put(owner, recipe);
    }

    public static <T extends Recipe<C>, C extends Container> Optional<T> getPlayerRecipe(AbstractContainerMenu menu, RecipeType<T> type, C container, Level level, Player player) {
        return selected(player, type, container, level);
    }

    public static <T extends Recipe<C>, C extends Container> Optional<T> getBlockEntityRecipe(RecipeType<T> type, C container, Level level, BlockEntity blockEntity) {
        return selected(blockEntity, type, container, level);
    }

    @SuppressWarnings("unchecked")
    private static synchronized <T extends Recipe<C>, C extends Container> Optional<T> selected(Object owner, RecipeType<T> type, C container, Level level) {
        Recipe<?> recipe = SELECTED.get(owner);
        if (recipe == null || recipe.m_6671_() != type || !((T) recipe).m_5818_(container, level)) return Optional.empty();
        return Optional.of((T) recipe);
    }
}
