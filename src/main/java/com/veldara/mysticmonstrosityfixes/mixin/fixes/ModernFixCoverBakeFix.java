/*
 * Wraps models returned by DynamicBakedModelProvider.get in CoverBakedModel for locations for
 * which FaktocraftCoverHosts returns a drilled flag. The wrapped model is put into
 * permanentOverrides under the same key and returned in place of the original.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.faktocraft.client.model.CoverBakedModel;
import com.veldara.mysticmonstrosityfixes.FaktocraftCoverHosts;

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

@Mixin(value = DynamicBakedModelProvider.class, remap = false)
public class ModernFixCoverBakeFix {
    @Shadow private Map<ResourceLocation, BakedModel> permanentOverrides;

    @Inject(method = "get(Ljava/lang/Object;)Lnet/minecraft/client/resources/model/BakedModel;", at = @At("RETURN"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$wrapCover(Object key, CallbackInfoReturnable<BakedModel> cir) {
        // Only ModelResourceLocation keys whose m_119448_ is not "inventory" are considered; other
        // keys keep the original result.
        if (!(key instanceof ModelResourceLocation id) || "inventory".equals(id.m_119448_())) return;
        BakedModel base = cir.getReturnValue();
        // Null models and models that are already CoverBakedModel pass through, so a model is not
        // wrapped twice.
        if (base == null || base instanceof CoverBakedModel) return;
        Boolean drilled = FaktocraftCoverHosts.drilledFlag(id.m_135827_(), id.m_135815_());
        // A null flag leaves the model unwrapped; true or false is passed to the wrapper as
        // drilled.
        if (drilled == null) return;

        CoverBakedModel wrapped = new CoverBakedModel(base, drilled);
        this.permanentOverrides.put(id, wrapped);
        cir.setReturnValue(wrapped);
    }
}
