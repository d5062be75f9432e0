// Stand-in for AE2's ICraftingService: only the members the mod calls.
package appeng.api.networking.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.stacks.AEKey;

import java.util.Collection;

public interface ICraftingService {
    Collection<IPatternDetails> getCraftingFor(AEKey whatToCraft);
}
