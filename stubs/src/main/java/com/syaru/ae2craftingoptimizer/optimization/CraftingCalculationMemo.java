// Stand-in for AE2 Crafting Optimizer's crafting calculation memo: only the members the mod calls.
// Remembers each job's pattern candidates per item, so a crafting tree asks the grid once.
package com.syaru.ae2craftingoptimizer.optimization;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class CraftingCalculationMemo {
    private static final Map<Object, Map<AEKey, Collection<IPatternDetails>>> MEMO = new WeakHashMap<>();

    public static synchronized Collection<IPatternDetails> patternCandidates(Object job, ICraftingService service, AEKey key) {
        return MEMO.computeIfAbsent(job, ignored -> new HashMap<>())
                .computeIfAbsent(key, ignored -> List.copyOf(service.getCraftingFor(key)));
    }
}
