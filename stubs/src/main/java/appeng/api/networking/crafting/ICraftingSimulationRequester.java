// Stand-in for AE2's ICraftingSimulationRequester: only the members the mod calls.
package appeng.api.networking.crafting;

import appeng.api.networking.IGridNode;
import appeng.api.networking.security.IActionSource;

public interface ICraftingSimulationRequester {
    IActionSource getActionSource();

    IGridNode getGridNode();
}
