/*
 * Checks two fixes around FastRecipeManager. The first test expects the manager made by
 * ReloadableServerResources to hold that object's condition context in its private context field.
 * The second expects a Polymorph RecipeSelection to override lookup order for a block entity, and
 * for a crafting grid only while the grid's menu is the player's open menu. Every recipe matches
 * anything, so lookup order alone decides the result unless a selection steps in.
 */
package com.veldara.mysticmonstrosityfixes.fastrecipes;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.illusivesoulworks.polymorph.common.crafting.RecipeSelection;

import dev.sixik.fastrecipes.FastRecipeManager;

import java.lang.reflect.Field;
import java.util.List;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.junit.jupiter.api.Test;

public class FastRecipesFixesTest {
    /**
     * A single anonymous recipe type is shared by all the recipes and lookups below, so they
     * always meet in the same bucket.
     */
    private static final RecipeType<Recipe<Container>> CRAFTING = new RecipeType<>() {};
    private static final Level LEVEL = new Level() {};

    @Test
    void fastRecipeManagerGetsTheServersConditionContext() throws ReflectiveOperationException {
        ReloadableServerResources resources = new ReloadableServerResources();
        RecipeManager manager = resources.m_206887_();
        assertInstanceOf(FastRecipeManager.class, manager);
        Field context = RecipeManager.class.getDeclaredField("context");
        context.setAccessible(true);
        // Identity is compared, so a copied or rebuilt context would fail the test.
        assertSame(resources.getConditionContext(), context.get(manager));
    }

    /**
     * Each recipe matches any container and differs only in its id, so any difference in the
     * result comes from order or selection.
     */
    private static Recipe<Container> recipe(String id) {
        return new Recipe<>() {
            public boolean m_5818_(Container container, Level level) { return true; }
            public ResourceLocation m_6423_() { return new ResourceLocation("test", id); }
            public RecipeType<?> m_6671_() { return CRAFTING; }
        };
    }

    /**
     * A block entity that is also an empty Container, built with null arguments, which gives the
     * selection something to be tied to.
     */
    private static final class Furnace extends BlockEntity implements Container {
        Furnace() { super(null, null, null); }
        public int m_6643_() { return 0; }
        public ItemStack m_8020_(int slot) { return ItemStack.f_41583_; }
    }

    @Test
    void polymorphSelectionWinsForBlockEntitiesAndOpenCraftingGrids() {
        Recipe<Container> first = recipe("first");
        Recipe<Container> chosen = recipe("chosen");
        FastRecipeManager manager = new FastRecipeManager();
        // first is listed before chosen, so a plain lookup returns first.
        manager.m_44024_(List.of(first, chosen));
        ResourceLocation last = new ResourceLocation("test", "last");

        Furnace furnace = new Furnace();
        assertSame(first, manager.m_44015_(CRAFTING, furnace, LEVEL).orElseThrow());
        RecipeSelection.select(furnace, chosen);
        assertSame(chosen, manager.m_44015_(CRAFTING, furnace, LEVEL).orElseThrow());
        // The lookup that also takes a last recipe id returns a pair, and the recipe is its second
        // element.
        assertSame(chosen, manager.m_220248_(CRAFTING, furnace, LEVEL, last).orElseThrow().getSecond());

        Player player = new Player(LEVEL) {};
        // The instance initializer adds one slot backed by the player's inventory, which ties this
        // menu to the player.
        AbstractContainerMenu menu = new AbstractContainerMenu() {{ m_38897_(new Slot(new Inventory(player), 0, 0, 0)); }};
        TransientCraftingContainer grid = new TransientCraftingContainer(menu, 3, 3);
        RecipeSelection.select(player, chosen);
        // The player's selection is ignored while the player's f_36096_ is not the grid's menu.
        assertSame(first, manager.m_44015_(CRAFTING, grid, LEVEL).orElseThrow());
        player.f_36096_ = menu;
        assertSame(chosen, manager.m_44015_(CRAFTING, grid, LEVEL).orElseThrow());
        assertSame(chosen, manager.m_220248_(CRAFTING, grid, LEVEL, last).orElseThrow().getSecond());
    }
}
