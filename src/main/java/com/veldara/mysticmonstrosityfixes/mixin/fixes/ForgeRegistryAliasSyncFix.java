/*
 * Marks the span of a ForgeRegistry.sync call so that, while it runs, raw lookups of names the
 * source registry holds skip alias resolution. The sync HEAD hook stores the source's key set in a
 * per-registry field, getRaw reads that field, and the sync TAIL hook clears it. Lookups outside a
 * sync therefore take the normal path.
 */
package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.google.common.collect.BiMap;

import java.util.Map;
import java.util.Set;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistry;
import net.minecraftforge.registries.RegistryManager;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(value = ForgeRegistry.class, remap = false)
public abstract class ForgeRegistryAliasSyncFix {
    @Shadow @Final private BiMap<ResourceLocation, Object> names;
    @Shadow @Final private Map<ResourceLocation, ResourceLocation> aliases;
    /**
     * Non-null only between the HEAD and TAIL of a sync from another registry; it holds the source
     * registry's key set.
     */
    @Unique private Set<ResourceLocation> mysticmonstrosityfixes$syncNames;

    @Inject(
            method = "sync(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraftforge/registries/ForgeRegistry;)V",
            at = @At("HEAD"),
            remap = false
    )
    private void mysticmonstrosityfixes$beginSync(ResourceLocation name, ForgeRegistry<?> from, CallbackInfo callback) {
        if ((Object) this == from) return; // Nothing to track when a registry syncs from itself.

        // Syncing from the frozen registry starts with no aliases.
        if (RegistryManager.FROZEN.getRegistry(name) == from) this.aliases.clear();

        // A self-sync returns before this line, so the field stays null and getRaw keeps resolving
        // aliases.
        this.mysticmonstrosityfixes$syncNames = from.getKeys();
    }

    @Inject(
            method = "sync(Lnet/minecraft/resources/ResourceLocation;Lnet/minecraftforge/registries/ForgeRegistry;)V",
            at = @At("TAIL"),
            remap = false
    )
    private void mysticmonstrosityfixes$endSync(ResourceLocation name, ForgeRegistry<?> from, CallbackInfo callback) {
        // Clearing the field ends the direct-lookup window, so getRaw calls after the sync resolve
        // aliases again.
        this.mysticmonstrosityfixes$syncNames = null;
    }

    /**
     * While a sync is running, names present in the source registry are looked up
     * directly, without resolving aliases.
     */
    @Inject(method = "getRaw", at = @At("HEAD"), cancellable = true, remap = false)
    private void mysticmonstrosityfixes$keepSyncedNamesDirect(
            ResourceLocation key,
            CallbackInfoReturnable<Object> callback
    ) {
        Set<ResourceLocation> syncNames = this.mysticmonstrosityfixes$syncNames;
        // A name that the source also holds is read straight from the names map, and setting the
        // return value skips the original body; names outside the set still take the original
        // path.
        if (syncNames != null && syncNames.contains(key)) {
            callback.setReturnValue(this.names.get(key));
        }
    }
}
