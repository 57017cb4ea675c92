// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.LevelChunk;

/** The server level's chunks. */
public final class ServerChunkCache {
    private final ServerLevel level;

    ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /** The chunk when it is loaded, else null. */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ) ? new LevelChunk(chunkX, chunkZ) : null;
    }
}
