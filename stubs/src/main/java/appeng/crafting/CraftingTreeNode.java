// Stand-in for AE2's CraftingTreeNode: only the members the mod calls. Building a node asks the
// crafting service for the patterns that make its item.
package appeng.crafting;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;

import java.util.ArrayList;
import java.util.List;

public class CraftingTreeNode {
    private final CraftingCalculation job;
    private final AEKey what;
    private final List<IPatternDetails> patterns = new ArrayList<>();

    public CraftingTreeNode(ICraftingService cc, CraftingCalculation job, AEKey what) {
        this.job = job;
        this.what = what;
        buildChildPatterns(cc);
    }

    private void buildChildPatterns(ICraftingService cc) {
        for (IPatternDetails details : cc.getCraftingFor(this.what)) {
            patterns.add(details);
        }
    }

    /** The patterns this node may craft with. */
    public List<IPatternDetails> getPatterns() {
        return patterns;
    }
}
