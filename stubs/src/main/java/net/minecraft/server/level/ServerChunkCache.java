// Stand-in for the host's net.minecraft.server.level.ServerChunkCache (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server.level;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;

/**
 * The server level's chunks. A chunk is "loaded" once the level holds it; loading a missing one
 * gives an empty (all air) chunk at once, since no terrain is generated here.
 */
public class ServerChunkCache extends ChunkSource {
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    private final ChunkGenerator generator;
    private final RandomState randomState;
    private ChunkGeneratorStructureState generatorState;

    public ServerChunkCache(ServerLevel level, ChunkGenerator generator, RandomState randomState) {
        this.level = level;
        this.generator = generator;
        this.randomState = randomState;
        this.chunkMap = new ChunkMap(level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public ChunkGenerator getGenerator() {
        return generator;
    }

    public RandomState randomState() {
        return randomState;
    }

    /** Built on first use from the level's structure sets, random state and seed. */
    public ChunkGeneratorStructureState getGeneratorState() {
        if (generatorState == null) {
            generatorState = generator.createState(
                    level.registryAccess().lookupOrThrow(Registries.STRUCTURE_SET), randomState, level.getSeed());
        }
        return generatorState;
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return create ? level.getChunk(x, z) : level.getChunkIfLoaded(x, z);
    }

    @Override
    public LevelChunk getChunkNow(int x, int z) {
        return level.getChunkIfLoaded(x, z);
    }

    /** Completes at once with the chunk, or with an error when it is not loaded and create is false. */
    public CompletableFuture<ChunkResult<ChunkAccess>> getChunkFuture(int x, int z, ChunkStatus status, boolean create) {
        ChunkAccess chunk = getChunk(x, z, status, create);
        return CompletableFuture.completedFuture(chunk != null ? ChunkResult.of(chunk) : ChunkResult.error("Chunk not loaded"));
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }
}
