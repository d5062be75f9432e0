/*
 * Static accessor mixin that exposes SplitModelHandler's MACHINES map to this mod's code.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.immersiveconvergence.api.client.split.SplitModelHandler;

import java.util.Map;

import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(value = SplitModelHandler.class, remap = false)
public interface SplitModelHandlerAccessor {
    @Accessor(value = "MACHINES", remap = false)
    static Map<ResourceLocation, Object> mysticmonstrosityfixes$machines() {
        // Mixin replaces this body with the field read, so the error is reached only if the
        // accessor was never applied.
        throw new AssertionError("Mixin accessor was not applied.");
    }
}
