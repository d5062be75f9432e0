// Stand-in for Minecraft's Slot: only the members the mod calls.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;

public class Slot {
    /** container */
    public final Container f_40218_;

    public Slot(Container container, int slot, int x, int y) {
        // The index and position are dropped here, while Minecraft's Slot keeps them.
        this.f_40218_ = container;
    }
}
