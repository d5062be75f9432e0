// Stand-in for AE2's grid crafting service: only the members the mod calls. Collects the patterns of
// the crafting providers on its grid.
package appeng.me.service;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.IGrid;
import appeng.api.networking.IGridNode;
import appeng.api.networking.crafting.ICraftingProvider;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class CraftingService implements ICraftingService {
    private final IGrid grid;

    public CraftingService(IGrid grid) {
        this.grid = grid;
    }

    private List<ICraftingProvider> providers() {
        List<ICraftingProvider> providers = new ArrayList<>();
        for (IGridNode node : grid.getNodes()) {
            ICraftingProvider provider = node.getService(ICraftingProvider.class);
            if (provider != null) providers.add(provider);
        }
        return providers;
    }

    @Override
    public Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft) {
        List<IPatternDetails> patterns = new ArrayList<>();
        for (ICraftingProvider provider : providers()) {
            for (IPatternDetails pattern : provider.getAvailablePatterns()) {
                if (pattern.getPrimaryOutput().what().equals(whatToCraft) && !patterns.contains(pattern)) patterns.add(pattern);
            }
        }
        return patterns;
    }

    public Iterable<ICraftingProvider> getProviders(IPatternDetails pattern) {
        List<ICraftingProvider> providers = new ArrayList<>();
        for (ICraftingProvider provider : providers()) {
            if (provider.getAvailablePatterns().contains(pattern)) providers.add(provider);
        }
        return providers;
    }
}
