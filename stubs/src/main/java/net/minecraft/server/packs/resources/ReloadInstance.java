// Stand-in for Minecraft's ReloadInstance: only the members the mod calls.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;

public interface ReloadInstance {
    /** done */
    CompletableFuture<?> m_7237_();

    /** getActualProgress */
    float m_7750_();
}
