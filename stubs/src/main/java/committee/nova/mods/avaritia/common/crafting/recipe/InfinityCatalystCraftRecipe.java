// Stand-in for Avaritia's infinity catalyst recipe: only the members the mod calls. A singularity
// recipe takes one of each singularity; a standard one takes its listed ingredients.
package committee.nova.mods.avaritia.common.crafting.recipe;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.util.RecipeMatcher;

public class InfinityCatalystCraftRecipe {
    private final List<Ingredient> ingredients;
    private final List<Ingredient> singularities;

    public InfinityCatalystCraftRecipe(List<Ingredient> ingredients, List<Ingredient> singularities) {
        this.ingredients = ingredients;
        this.singularities = singularities;
    }

    /** matches */
    public boolean m_5818_(Container container, Level level) {
        return singularities.isEmpty() ? matchesStandardRecipe(container) : matchesSingularityRecipe(container);
    }

    private boolean matchesSingularityRecipe(Container container) {
        List<ItemStack> inputs = inputs(container);
        return inputs.size() == singularities.size() && RecipeMatcher.findMatches(inputs, singularities) != null;
    }

    private boolean matchesStandardRecipe(Container container) {
        List<ItemStack> inputs = inputs(container);
        return inputs.size() == ingredients.size() && RecipeMatcher.findMatches(inputs, ingredients) != null;
    }

    private static List<ItemStack> inputs(Container container) {
        List<ItemStack> inputs = new ArrayList<>();
        for (int slot = 0; slot < container.m_6643_(); slot++) {
            ItemStack stack = container.m_8020_(slot);
            if (!stack.m_41619_()) inputs.add(stack);
        }
        return inputs;
    }
}
