/*
 * Mixin accessor exposing DynamicBakedModelProvider's private permanentOverrides map;
 * ModernFixBakeEventIterationFix casts the provider to this interface to read the override keys.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import java.util.Map;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.resources.ResourceLocation;

import org.embeddedt.modernfix.dynamicresources.DynamicBakedModelProvider;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = DynamicBakedModelProvider.class, remap = false)
public interface ModernFixDynamicModelProviderAccessor {
    @Accessor(value = "permanentOverrides", remap = false)
    Map<ResourceLocation, BakedModel> mysticmonstrosityfixes$permanentOverrides();
}
