// Stand-in for Minecraft's ChunkSource: the loaded chunks of a level.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.ChunkPos;

public class ChunkSource {
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    /** getChunkNow: the chunk if it is loaded, else null. */
    public LevelChunk m_7131_(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    /** Loads (creates) the chunk when asked to. */
    public LevelChunk getChunk(int x, int z, boolean load) {
        // With load set, this stub makes an empty all-air chunk, where Minecraft loads or
        // generates the chunk's terrain.
        return load ? chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk()) : m_7131_(x, z);
    }
}
