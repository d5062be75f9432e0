// Stand-in for Insane AE2 Addons' crafting tree mixin: redirects the same pattern query as the
// crafting optimizer, to narrow it by the providers' cards.
package net.oktawia.insaneae2addons.mixins;

import appeng.api.crafting.IPatternDetails;
import appeng.api.networking.crafting.ICraftingService;
import appeng.api.stacks.AEKey;
import appeng.crafting.CraftingTreeNode;

import java.util.Collection;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(value = CraftingTreeNode.class, remap = false)
public abstract class MixinCraftingTreeNode {
    @Redirect(method = "buildChildPatterns", at = @At(value = "INVOKE",
            target = "Lappeng/api/networking/crafting/ICraftingService;getCraftingFor(Lappeng/api/stacks/AEKey;)Ljava/util/Collection;"))
    private Collection<IPatternDetails> insane$filterByProviderCards(ICraftingService service, AEKey key) {
        return service.getCraftingFor(key);
    }
}
