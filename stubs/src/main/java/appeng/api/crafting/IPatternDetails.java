// Stand-in for AE2's IPatternDetails: only the members the mod calls.
package appeng.api.crafting;

import appeng.api.stacks.GenericStack;

public interface IPatternDetails {
    GenericStack getPrimaryOutput();
}
