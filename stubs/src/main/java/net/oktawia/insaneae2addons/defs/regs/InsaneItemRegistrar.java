// Stand-in for Insane AE2 Addons' item registrar: only the members the mod calls.
package net.oktawia.insaneae2addons.defs.regs;

import net.minecraft.world.item.Item;

public final class InsaneItemRegistrar {
    public static final ItemDefinition AUTOMATION_UPGRADE_CARD = new ItemDefinition(new Item(new Item.Properties()));
    public static final ItemDefinition PLAYER_UPGRADE_CARD = new ItemDefinition(new Item(new Item.Properties()));

    public static final class ItemDefinition {
        private final Item item;

        private ItemDefinition(Item item) {
            this.item = item;
        }

        public Item get() {
            return item;
        }
    }
}
