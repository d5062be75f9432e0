/*
 * Supplies the pattern list for one crafting-tree lookup: memoized candidates from the ACO memo
 * class, narrowed by InsanePatternFilter. The memo method is resolved by reflection once and kept
 * for later calls. If the memo is unavailable, throws, or returns something other than a
 * collection, AE2's crafting service is queried directly, and a null result or a failure becomes
 * an empty list.
 */
package com.veldara.mysticmonstrosityfixes.ae2;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;

import com.mojang.logging.LogUtils;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import org.slf4j.Logger;

public final class CraftingTreePatternBridge {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String ACO_MEMO = "com.syaru.ae2craftingoptimizer.optimization.CraftingCalculationMemo";

    private static volatile Method memoMethod;
    private static volatile boolean memoResolved;

    private CraftingTreePatternBridge() {
    }

    /**
     * Filtering is skipped for a null job or an empty candidate list. If the filter throws, the
     * unfiltered candidates are returned instead.
     */
    public static Collection<IPatternDetails> combine(Object jobArgument, ICraftingService service, AEKey key) {
        Collection<IPatternDetails> candidates = candidates(jobArgument, service, key);
        if (jobArgument == null || candidates.isEmpty()) return candidates;
        try {
            return InsanePatternFilter.filter(jobArgument, service, candidates);
        } catch (Throwable throwable) {
            LOGGER.debug("Could not apply InsaneAE2's provider-card filter; keeping ACO's memoized candidates", throwable);
            return candidates;
        }
    }

    @SuppressWarnings("unchecked")
    private static Collection<IPatternDetails> candidates(Object job, ICraftingService service, AEKey key) {
        Method method = memoMethod();
        // A null job skips the memo entirely, because the memo takes the job as its first
        // argument.
        if (method != null && job != null) {
            try {
                Object result = method.invoke(null, job, service, key);
                if (result instanceof Collection<?> collection) return (Collection<IPatternDetails>) collection;
            } catch (Throwable throwable) {
                LOGGER.debug("ACO's crafting calculation memoizer failed; querying AE2 directly", throwable);
            }
        }
        try {
            Collection<IPatternDetails> result = service.getCraftingFor(key);
            return result == null ? List.of() : result;
        } catch (Throwable throwable) {
            LOGGER.debug("Could not query AE2 for crafting patterns", throwable);
            return List.of();
        }
    }

    /**
     * Runs once: a failed lookup is stored as null with memoResolved set, so resolution is never
     * retried.
     */
    private static Method memoMethod() {
        if (memoResolved) return memoMethod;
        synchronized (CraftingTreePatternBridge.class) {
            if (memoResolved) return memoMethod;
            try {
                Class<?> memo = classFor(ACO_MEMO);
                Method resolved = memo.getMethod("patternCandidates", Object.class, ICraftingService.class, AEKey.class);
                try {
                    // getMethod already returns only public methods, so a failure here is ignored
                    // and the method is still kept.
                    resolved.setAccessible(true);
                } catch (Throwable ignored) {
                }
                memoMethod = resolved;
            } catch (Throwable throwable) {
                LOGGER.debug("ACO's crafting calculation memoizer is unavailable", throwable);
                memoMethod = null;
            }
            memoResolved = true;
            return memoMethod;
        }
    }

    /**
     * Tries the context loader first, then this class's own loader. Passing false to forName means
     * the memo class is not initialised during the lookup.
     */
    private static Class<?> classFor(String name) throws ClassNotFoundException {
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        if (context != null) {
            try {
                return Class.forName(name, false, context);
            } catch (ClassNotFoundException ignored) {
            }
        }
        return Class.forName(name, false, CraftingTreePatternBridge.class.getClassLoader());
    }
}
