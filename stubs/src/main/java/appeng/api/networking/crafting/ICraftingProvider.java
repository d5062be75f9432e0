// Stand-in for AE2's ICraftingProvider: only the members the mod calls.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;

import java.util.List;

public interface ICraftingProvider {
    List<IPatternDetails> getAvailablePatterns();
}
