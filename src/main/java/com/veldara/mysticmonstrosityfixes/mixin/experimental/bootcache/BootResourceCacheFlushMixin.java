/*
 * Hooks the resource manager's reload creation so BootResourceCache is flushed after every reload.
 * The hook runs at return, takes the new reload instance and attaches a completion callback to its
 * m_7237_ future.
 */
package com.veldara.mysticmonstrosityfixes.mixin.experimental.bootcache;

import com.veldara.mysticmonstrosityfixes.BootResourceCache;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Flushes the boot cache once each resource reload finishes.
 */
@Mixin(ReloadableResourceManager.class)
public class BootResourceCacheFlushMixin {
    @Inject(method = "createReload", at = @At("RETURN"))
    private void mysticmonstrosityfixes$saveBootCache(Executor backgroundExecutor, Executor gameExecutor,
                                                      CompletableFuture<Void> waitingFor, List<?> listeners,
                                                      CallbackInfoReturnable<ReloadInstance> callback) {
        ReloadInstance reload = callback.getReturnValue();
        if (reload != null) {
            // whenComplete runs on normal and exceptional completion alike, so a failed reload
            // still flushes what was recorded. The future it returns is not kept, so nothing waits
            // on the flush and the reload's own future is unchanged.
            reload.m_7237_().whenComplete((value, error) -> BootResourceCache.flush());
        }
    }
}
