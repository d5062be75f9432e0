// Stand-in for Avaritia's shapeless extreme-table recipe: only the members the mod calls.
package committee.nova.mods.avaritia.common.crafting.recipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraftforge.common.util.RecipeMatcher;
import net.minecraftforge.items.IItemHandler;

public class ShapelessTableCraftingRecipe {
    private final List<Ingredient> ingredients;

    public ShapelessTableCraftingRecipe(List<Ingredient> ingredients) {
        this.ingredients = ingredients;
    }

    public boolean matches(IItemHandler inventory) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int slot = 0; slot < inventory.getSlots(); slot++) {
            ItemStack stack = inventory.getStackInSlot(slot);
            if (!stack.m_41619_()) inputs.add(stack);
        }
        return inputs.size() == ingredients.size() && RecipeMatcher.findMatches(inputs, ingredients) != null;
    }
}
