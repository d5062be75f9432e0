/*
 * First records which ingredients accept each input, then gives inputs their ingredients one at a
 * time using an augmenting-path search (Kuhn's algorithm). A later input may take an ingredient
 * from an earlier one whenever that earlier input can move to another ingredient it fits.
 */
package com.veldara.mysticmonstrosityfixes.avaritia;

import java.util.Arrays;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

/**
 * Forge RecipeMatcher.findMatches's contract as a bipartite matching by augmenting paths, in
 * O(n * edges) instead of exponential backtracking.
 */
public final class FastRecipeMatcher {
    private FastRecipeMatcher() {
    }

    /**
     * Null when the sizes differ or no one-to-one match exists; otherwise result[i] is the
     * ingredient matched to input i.
     */
    public static int[] findMatches(List<ItemStack> inputs, List<Ingredient> ingredients) {
        int size = inputs.size();
        if (size != ingredients.size()) return null;
        // Each Ingredient.test runs exactly once per input/ingredient pair, size*size calls in
        // all, and augment only reads this table.
        boolean[][] fits = new boolean[size][size];
        for (int input = 0; input < size; input++) {
            for (int ingredient = 0; ingredient < size; ingredient++) {
                fits[input][ingredient] = ingredients.get(ingredient).test(inputs.get(input));
            }
        }
        int[] inputOf = new int[size];
        // inputOf[ingredient] holds the input that currently owns that ingredient, or -1 while it
        // is free.
        Arrays.fill(inputOf, -1);
        for (int input = 0; input < size; input++) {
            // A fresh seen array per input stops one search from visiting the same ingredient
            // twice. If any input finds no path, no full match exists and null is returned.
            if (!augment(input, fits, inputOf, new boolean[size])) return null;
        }
        int[] result = new int[size];
        // After the loop all size inputs each own a distinct ingredient, so every ingredient is
        // owned and no -1 is used as an index here.
        for (int ingredient = 0; ingredient < size; ingredient++) result[inputOf[ingredient]] = ingredient;
        return result;
    }

    private static boolean augment(int input, boolean[][] fits, int[] inputOf, boolean[] seen) {
        for (int ingredient = 0; ingredient < inputOf.length; ingredient++) {
            if (!fits[input][ingredient] || seen[ingredient]) continue;
            seen[ingredient] = true;
            // Example: input 0 fits ingredients A and B and has taken A, while input 1 fits only
            // A. Input 1 marks A and recurses on input 0, which skips the seen A and takes the
            // free B, so input 1 gets A.
            if (inputOf[ingredient] < 0 || augment(inputOf[ingredient], fits, inputOf, seen)) {
                inputOf[ingredient] = input;
                return true;
            }
        }
        return false;
    }
}
