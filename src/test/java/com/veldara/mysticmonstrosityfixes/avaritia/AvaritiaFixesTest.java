/*
 * Checks the Avaritia recipe matching and the catalyst cookie. The recipe test matches a small
 * shapeless table recipe by hand, then times an 81-ingredient grid that has no full match to show
 * that the match fails within five seconds. It then adds the missing star and expects a match. The
 * cookie test eats from a stack of two with and without a player ability flag set.
 */
package com.veldara.mysticmonstrosityfixes.avaritia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.committee.nova.avaritia_delight.item.InfinityCatalystCookieItem;

import committee.nova.mods.avaritia.common.crafting.recipe.InfinityCatalystCraftRecipe;
import committee.nova.mods.avaritia.common.crafting.recipe.ShapelessTableCraftingRecipe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.items.IItemHandler;

import org.junit.jupiter.api.Test;

public class AvaritiaFixesTest {
    private static final Item IRON = new Item(new Item.Properties());
    private static final Item GOLD = new Item(new Item.Properties());
    private static final Item STAR = new Item(new Item.Properties());
    private static final Level LEVEL = new Level() {};

    /**
     * Each listed item becomes its own stack of one, in the order given.
     */
    private static List<ItemStack> stacks(Item... items) {
        List<ItemStack> stacks = new ArrayList<>();
        for (Item item : items) stacks.add(new ItemStack(item, 1));
        return stacks;
    }

    /**
     * The handler only reads from the live list. It rejects and returns every insert, so matching
     * can only look at getSlots and getStackInSlot.
     */
    private static IItemHandler handler(List<ItemStack> stacks) {
        return new IItemHandler() {
            public int getSlots() { return stacks.size(); }
            public ItemStack getStackInSlot(int slot) { return stacks.get(slot); }
            public boolean isItemValid(int slot, ItemStack stack) { return false; }
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) { return stack; }
        };
    }

    @Test
    void tableAndCatalystRecipesMatchAndAFullGridFinishesAtOnce() {
        // GOLD, IRON, IRON matches by giving the first iron to the iron-only ingredient, the gold
        // to the gold-only one and the second iron to the either-way one. Three iron fails because
        // nothing can fill the gold-only ingredient.
        ShapelessTableCraftingRecipe table = new ShapelessTableCraftingRecipe(List.of(Ingredient.m_43929_(IRON), Ingredient.m_43929_(IRON, GOLD), Ingredient.m_43929_(GOLD)));
        assertTrue(table.matches(handler(stacks(GOLD, IRON, IRON))));
        assertFalse(table.matches(handler(stacks(IRON, IRON, IRON))));

        // 80 ingredients take iron or gold and one takes a star; a grid of 81 iron has no full match,
        // which plain backtracking only learns after trying every order of the 80.
        List<Ingredient> ingredients = new ArrayList<>(Collections.nCopies(80, Ingredient.m_43929_(IRON, GOLD)));
        ingredients.add(Ingredient.m_43929_(STAR));
        // A 9 by 9 grid with a null menu gives 81 slots, one for each ingredient.
        TransientCraftingContainer grid = new TransientCraftingContainer(null, 9, 9);
        for (int slot = 0; slot < 81; slot++) grid.m_6836_(slot, new ItemStack(IRON, 1));
        // The preemptive timeout runs the body on its own thread and abandons it after five
        // seconds, so a slow match fails the test instead of hanging it.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            assertFalse(new ShapelessTableCraftingRecipe(ingredients).matches(handler(stacks(Collections.nCopies(81, IRON).toArray(Item[]::new)))));
            // The same ingredient list goes into each of the two constructor positions in turn,
            // with the other left empty, and both must reject the all-iron grid in time.
            assertFalse(new InfinityCatalystCraftRecipe(ingredients, List.of()).m_5818_(grid, LEVEL));
            assertFalse(new InfinityCatalystCraftRecipe(List.of(), ingredients).m_5818_(grid, LEVEL));
        });
        // With a star in the last slot, the 80 iron fill the 80 iron-or-gold ingredients and the
        // star fills its own, so the recipe matches.
        grid.m_6836_(80, new ItemStack(STAR, 1));
        assertTrue(new InfinityCatalystCraftRecipe(ingredients, List.of()).m_5818_(grid, LEVEL));
    }

    @Test
    void catalystCookieIsConsumedInSurvivalOnly() {
        InfinityCatalystCookieItem cookie = new InfinityCatalystCookieItem(new Item.Properties());
        Player player = new Player(LEVEL) {};
        ItemStack stack = new ItemStack(cookie, 2);

        // The first bite returns the same stack with one item taken. The second bite empties it
        // and returns the shared ItemStack.f_41583_ instance.
        assertSame(stack, cookie.m_5922_(stack, LEVEL, player));
        assertEquals(1, stack.m_41613_());
        assertSame(ItemStack.f_41583_, cookie.m_5922_(stack, LEVEL, player));

        // With this ability flag set on the player, eating leaves the count at 2.
        player.m_150110_().f_35937_ = true;
        ItemStack creative = new ItemStack(cookie, 2);
        cookie.m_5922_(creative, LEVEL, player);
        assertEquals(2, creative.m_41613_());
    }
}
