/*
 * Hooks the return of ModernFix's DynamicBakedModelProvider.get. For a non-inventory
 * ModelResourceLocation whose model is not already a CoverModel or GlassCtmModel, VoltexCoverHosts
 * decides whether to wrap it as glass or as a cover. The wrapper is stored in permanentOverrides
 * and replaces the returned value, pairing with VoltexCoverBakeFix, which cancels the bake-time
 * handler when this provider is in use.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.jykito.industrialcore.client.CoverModel;
import com.jykito.industrialcore.client.GlassCtmModel;
import com.veldara.mysticmonstrosityfixes.VoltexCoverHosts;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Wraps Voltex cover and glass hosts as ModernFix loads their models on demand. */
@Mixin(value = DynamicBakedModelProvider.class, remap = false)
public class VoltexDynamicCoverFix {
    @Shadow private Map<ResourceLocation, BakedModel> permanentOverrides;

    @Inject(method = "get(Ljava/lang/Object;)Lnet/minecraft/client/resources/model/BakedModel;", at = @At("RETURN"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$wrapVoltex(Object key, CallbackInfoReturnable<BakedModel> callback) {
        // Plain ResourceLocation keys and inventory variants pass through unchanged.
        if (!(key instanceof ModelResourceLocation location) || "inventory".equals(location.m_119448_())) return;
        BakedModel baked = callback.getReturnValue();
        // Skipping models that are already wrappers keeps a repeat lookup from wrapping a wrapper.
        if (baked == null || baked instanceof CoverModel || baked instanceof GlassCtmModel) return;
        String namespace = location.m_135827_();
        String path = location.m_135815_();
        BakedModel wrapper = null;
        // Glass is tested first, so a location that both checks accept becomes a GlassCtmModel.
        if (VoltexCoverHosts.isGlass(namespace, path)) wrapper = new GlassCtmModel(baked);
        else if (VoltexCoverHosts.isCover(namespace, path)) wrapper = new CoverModel(baked);
        if (wrapper == null) return;
        permanentOverrides.put(location, wrapper);
        callback.setReturnValue(wrapper);
    }
}
