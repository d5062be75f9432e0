// Stand-in for Minecraft's TransientCraftingContainer: only the members the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class TransientCraftingContainer implements Container {
    private final ItemStack[] items;
    private final AbstractContainerMenu menu;

    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        this.items = new ItemStack[width * height];
        java.util.Arrays.fill(items, ItemStack.f_41583_);
        this.menu = menu;
    }

    @Override
    public int m_6643_() {
        return items.length;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return items[slot];
    }

    /** setItem */
    public void m_6836_(int slot, ItemStack stack) {
        // The menu is not told of the change, unlike Minecraft, which calls its slotsChanged.
        items[slot] = stack;
    }
}
