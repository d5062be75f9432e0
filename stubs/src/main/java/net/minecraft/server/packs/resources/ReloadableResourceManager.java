// Stand-in for Minecraft's ReloadableResourceManager: a reload takes the new packs and is done once its
// initial task is (no reload listeners here).
package net.minecraft.server.packs.resources;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import net.minecraft.server.packs.PackResources;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;
import net.minecraft.util.Unit;

import org.slf4j.Logger;

public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** type */
    private final PackType f_203817_;
    private List<PackResources> packs = List.of();

    public ReloadableResourceManager(PackType type) {
        this.f_203817_ = type;
    }

    public ReloadInstance createReload(Executor backgroundExecutor, Executor gameExecutor,
            CompletableFuture<Unit> initialTask, List<PackResources> packs) {
        LOGGER.info("Reloading ResourceManager: {}",
                packs.stream().map(PackResources::m_5542_).collect(Collectors.joining(", ")));
        close();
        this.packs = List.copyOf(packs);
        CompletableFuture<Unit> done = initialTask.thenApplyAsync(unit -> unit, backgroundExecutor);
        return new ReloadInstance() {
            @Override
            public CompletableFuture<?> m_7237_() {
                return done;
            }

            @Override
            public float m_7750_() {
                // Progress here only jumps from 0 to 1, unlike Minecraft, where it rises in
                // fractions as listeners finish.
                return done.isDone() ? 1.0F : 0.0F;
            }
        };
    }

    /** The file from the last pack that has it. */
    @Override
    public Optional<Resource> m_213713_(ResourceLocation id) {
        for (int i = packs.size() - 1; i >= 0; i--) {
            IoSupplier<java.io.InputStream> supplier = packs.get(i).getResource(f_203817_, id);
            if (supplier != null) {
                return Optional.of(new Resource(packs.get(i), supplier));
            }
        }
        return Optional.empty();
    }

    @Override
    public void close() {
        packs.forEach(PackResources::close);
    }
}
