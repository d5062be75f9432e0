/*
 * Narrows ModernFix's emulated model registry so that entrySet, keySet and replaceAll cover only
 * the locations this registry exposes. visibleLocations builds that set in insertion order:
 * entries of ourModelLocations whose m_135827_ equals modId, then keys of the dynamic provider and
 * of its permanent overrides that are also in ourModelLocations. entrySet and keySet replace the
 * original results with BakeEventModelView results built from the registry itself and that set,
 * while replaceAll is reimplemented over the same locations and the original is cancelled. The set
 * is rebuilt on every call.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.model.BakeEventModelView;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider;
import org.embeddedt.modernfix.forge.dynresources.ModelBakeEventHelper;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ModelBakeEventHelper.EmulatedModelRegistry.class, remap = false)
public abstract class ModernFixBakeEventIterationFix {
    @Shadow @Final private Set<ResourceLocation> ourModelLocations;
    @Shadow @Final private String modId;

    @Shadow protected abstract Map<ResourceLocation, BakedModel> delegate();

    /**
     * Runs at RETURN, so the original entrySet is computed and then replaced by the restricted
     * result.
     */
    @Inject(method = "entrySet", at = @At("RETURN"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$restrictEntrySet(CallbackInfoReturnable<Set<Map.Entry<ResourceLocation, BakedModel>>> cir) {
        cir.setReturnValue(BakeEventModelView.entrySet(this.mysticmonstrosityfixes$registry(), mysticmonstrosityfixes$visibleLocations()));
    }

    @Inject(method = "keySet", at = @At("RETURN"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$restrictKeySet(CallbackInfoReturnable<Set<ResourceLocation>> cir) {
        // keySet is wrapped unmodifiable; entrySet is returned as BakeEventModelView gives it.
        cir.setReturnValue(Collections.unmodifiableSet(BakeEventModelView.keySet(this.mysticmonstrosityfixes$registry(), mysticmonstrosityfixes$visibleLocations())));
    }

    @Inject(method = "replaceAll", at = @At("HEAD"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$restrictReplaceAll(BiFunction<? super ResourceLocation, ? super BakedModel, ? extends BakedModel> function, CallbackInfo ci) {
        Map<ResourceLocation, BakedModel> registry = this.mysticmonstrosityfixes$registry();
        for (ResourceLocation location : mysticmonstrosityfixes$visibleLocations()) {
            // existing may be null for a location without a model, and the function is still
            // called with it.
            BakedModel existing = registry.get(location);
            BakedModel replacement = function.apply(location, existing);
            // Locations the function maps to null are left untouched. The model is written back
            // only when the function returns a different instance.
            if (replacement != null && replacement != existing)
                registry.put(location, replacement);
        }
        // Cancelling skips the original replaceAll, so locations outside the visible set are never
        // passed to the function.
        ci.cancel();
    }

    private Set<ResourceLocation> mysticmonstrosityfixes$visibleLocations() {
        Set<ResourceLocation> locations = new LinkedHashSet<>();

        // LinkedHashSet keeps first-seen order and drops locations found again by the later steps.
        for (ResourceLocation location : this.ourModelLocations)
            if (this.modId.equals(location.m_135827_()))
                locations.add(location);

        Map<ResourceLocation, BakedModel> source = this.delegate();
        // Only a DynamicBakedModelProvider delegate adds further locations; any other delegate
        // leaves just the modId matches.
        if (source instanceof DynamicBakedModelProvider provider) {
            for (ResourceLocation location : provider.keySet())
                if (this.ourModelLocations.contains(location))
                    locations.add(location);
            // The provider is read through the accessor mixin; if that cast fails, an empty
            // immutable map stands in.
            Map<ResourceLocation, BakedModel> overrides = provider instanceof ModernFixDynamicModelProviderAccessor accessor
                ? accessor.mysticmonstrosityfixes$permanentOverrides()
                : Map.of();
            // Iterates while holding the overrides map's monitor, so writers that lock the same
            // map cannot change it mid-loop.
            synchronized (overrides) {
                for (ResourceLocation location : overrides.keySet())
                    if (this.ourModelLocations.contains(location))
                        locations.add(location);
            }
        }

        return locations;
    }

    private Map<ResourceLocation, BakedModel> mysticmonstrosityfixes$registry() {
        // The mixin instance is itself the registry map, so the cast returns this viewed as a Map.
        return (Map<ResourceLocation, BakedModel>) (Object) this;
    }
}
