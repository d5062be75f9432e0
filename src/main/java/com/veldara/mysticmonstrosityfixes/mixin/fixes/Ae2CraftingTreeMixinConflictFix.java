/*
 * Redirects the CraftingCalculationMemo.patternCandidates call inside a handler that another mixin
 * merged into AE2's CraftingTreeNode. That call is sent to CraftingTreePatternBridge.combine with
 * the same job argument, crafting service and key, and its collection is used in place of the
 * memo's.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.crafting.CraftingTreeNode;

import com.veldara.mysticmonstrosityfixes.ae2.CraftingTreePatternBridge;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * A priority this high makes Mixin apply this class after the lower-priority mixins on
 * CraftingTreeNode, so the handler it targets is already present.
 */
@Mixin(
        value = CraftingTreeNode.class,
        priority = 1_000_000,
        remap = false
)
public abstract class Ae2CraftingTreeMixinConflictFix {
    /**
     * require and expect of 0 let the game load without error when the target handler or call is
     * absent. In that case the redirect is simply not applied.
     */
    @Redirect(
            method = "@mysticmonstrosityfixes:mergedhandler(aco$reuseUnmodifiedPatternCandidates)",
            at = @At(
                    value = "INVOKE",
                    target = "Lcom/syaru/ae2craftingoptimizer/optimization/CraftingCalculationMemo;patternCandidates(Ljava/lang/Object;Lappeng/api/networking/crafting/ICraftingService;Lappeng/api/stacks/AEKey;)Ljava/util/Collection;",
                    remap = false
            ),
            require = 0,
            expect = 0,
            remap = false
    )
    private Collection<?> mysticmonstrosityfixes$combineMemoizedCandidates(
            Object jobArgument,
            ICraftingService service,
            AEKey key
    ) {
        return CraftingTreePatternBridge.combine(jobArgument, service, key);
    }
}
