package com.veldara.mysticmonstrosityfixes.mixin.fixes;

import com.veldara.mysticmonstrosityfixes.AtlasDownscaling;
import com.veldara.mysticmonstrosityfixes.AtlasDownscalingTiming;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ReloadInstance;
import net.minecraft.server.packs.resources.ReloadableResourceManager;
import net.minecraft.util.Unit;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Times each client resource reload. Counters are reset when a reload is created and logged once
 * its m_7237_ future completes. Applied after the other createReload hooks, since replacing the
 * return value returns at once and would skip those injected after it.
 */
@Mixin(value = ReloadableResourceManager.class, priority = 1100)
public class AtlasDownscalingReloadTimingFix {
    @Shadow @Final private PackType f_203817_;

    @Inject(method = "createReload", at = @At("HEAD"))
    private void mmf$resetTiming(
            Executor backgroundExecutor,
            Executor gameExecutor,
            CompletableFuture<Unit> initialTask,
            List<PackResources> packs,
            CallbackInfoReturnable<ReloadInstance> cir
    ) {
        // Reset at the start of each client reload so each timing line
        // describes one reload.
        if (f_203817_ == PackType.CLIENT_RESOURCES) {
            AtlasDownscalingTiming.reset();
            // Downscaling rules are invalidated at the same point, before the reload instance is
            // built.
            AtlasDownscaling.invalidateRules();
        }
    }

    @Inject(method = "createReload", at = @At("RETURN"), cancellable = true)
    private void mmf$timeReload(
            Executor backgroundExecutor,
            Executor gameExecutor,
            CompletableFuture<Unit> initialTask,
            List<PackResources> packs,
            CallbackInfoReturnable<ReloadInstance> cir
    ) {
        // Managers for other pack types are returned unwrapped.
        if (f_203817_ == PackType.CLIENT_RESOURCES) {
            // Wrap the returned reload so the timing is logged when it completes.
            cir.setReturnValue(new TimedReloadInstance(cir.getReturnValue()));
        }
    }

    /**
     * Forwards m_7750_ to the wrapped reload but replaces its m_7237_ future. thenRun skips the
     * log when the reload fails, and the replacement future then fails too.
     */
    private static final class TimedReloadInstance implements ReloadInstance {
        private final ReloadInstance delegate;
        private final CompletableFuture<Void> done;

        private TimedReloadInstance(ReloadInstance delegate) {
            this.delegate = delegate;
            // Chained once in the constructor, so the log runs once per reload however often
            // m_7237_ is called.
            done = delegate.m_7237_().thenRun(AtlasDownscalingTiming::log);
        }

        @Override
        public CompletableFuture<?> m_7237_() {
            return done;
        }

        @Override
        public float m_7750_() {
            return delegate.m_7750_();
        }
    }
}
