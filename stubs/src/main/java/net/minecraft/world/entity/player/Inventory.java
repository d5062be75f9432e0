// Stand-in for Minecraft's player Inventory: only the members the mod calls.
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    /** player */
    public final Player f_35978_;

    public Inventory(Player player) {
        this.f_35978_ = player;
    }

    @Override
    public int m_6643_() {
        // Always 0 here, while the game's player inventory has 41 slots.
        return 0;
    }

    @Override
    public ItemStack m_8020_(int slot) {
        return ItemStack.f_41583_;
    }
}
