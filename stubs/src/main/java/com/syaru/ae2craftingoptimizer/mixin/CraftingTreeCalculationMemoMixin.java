// Stand-in for AE2 Crafting Optimizer's crafting tree mixin: serves a node's pattern candidates from
// the job's memo.
package com.syaru.ae2craftingoptimizer.mixin;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.crafting.CraftingCalculation;
import appeng.crafting.CraftingTreeNode;

import com.syaru.ae2craftingoptimizer.optimization.CraftingCalculationMemo;

import java.util.Collection;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CraftingTreeNode.class, remap = false)
public abstract class CraftingTreeCalculationMemoMixin {
    @Shadow @Final private CraftingCalculation job;

    @Redirect(method = "buildChildPatterns", at = @At(value = "INVOKE",
            target = "Lappeng/api/networking/crafting/ICraftingService;getCraftingFor(Lappeng/api/stacks/AEKey;)Ljava/util/Collection;"))
    private Collection<IPatternDetails> aco$reuseUnmodifiedPatternCandidates(ICraftingService service, AEKey key) {
        return CraftingCalculationMemo.patternCandidates(this.job, service, key);
    }
}
