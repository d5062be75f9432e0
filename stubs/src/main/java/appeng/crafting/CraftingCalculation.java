// Stand-in for AE2's crafting calculation (the job): only the members the mod calls.
package appeng.crafting;

import appeng.api.networking.crafting.ICraftingSimulationRequester;

public class CraftingCalculation {
    private final ICraftingSimulationRequester simRequester;

    public CraftingCalculation(ICraftingSimulationRequester simRequester) {
        this.simRequester = simRequester;
    }

    public ICraftingSimulationRequester getSimRequester() {
        return simRequester;
    }
}
