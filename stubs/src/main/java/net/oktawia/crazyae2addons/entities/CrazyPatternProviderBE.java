// Stand-in for Crazy AE2 Addons' pattern provider block entity: only the members the mod calls.
package net.oktawia.crazyae2addons.entities;

import appeng.api.upgrades.IUpgradeInventory;

public class CrazyPatternProviderBE {
    private final IUpgradeInventory upgrades;

    public CrazyPatternProviderBE(IUpgradeInventory upgrades) {
        this.upgrades = upgrades;
    }

    public IUpgradeInventory getUpgrades() {
        return upgrades;
    }
}
