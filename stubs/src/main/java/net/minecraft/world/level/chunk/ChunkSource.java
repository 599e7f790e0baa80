// Stand-in for the host's net.minecraft.world.level.chunk.ChunkSource (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.lighting.LevelLightEngine;

public abstract class ChunkSource {
    /** The chunk, or null when it is not loaded and create is false. */
    public abstract ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    /** The loaded chunk, or null; never loads one. */
    public abstract LevelChunk getChunkNow(int x, int z);

    public boolean hasChunk(int x, int z) {
        return getChunkNow(x, z) != null;
    }

    public abstract LevelLightEngine getLightEngine();

    /** The generator behind the chunks; only a server's chunk source has one, others give null. */
    public ChunkGenerator getGenerator() {
        return null;
    }
}
