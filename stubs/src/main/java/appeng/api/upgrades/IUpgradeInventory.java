// Stand-in for AE2's IUpgradeInventory: only the members the mod calls.
package appeng.api.upgrades;

import net.minecraft.world.level.ItemLike;

public interface IUpgradeInventory {
    boolean isInstalled(ItemLike upgradeCard);
}
