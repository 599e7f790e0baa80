// Stand-in for the host's net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import com.altetia.tectoniclayers.mixin.NoiseBasedChunkGeneratorAccessor;
import com.mojang.serialization.MapCodec;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Keeps a swappable settings holder and reads the sea level from it; unlike Minecraft's generator,
 * it builds no fluid picker and writes no terrain or surface.
 */
public class NoiseBasedChunkGenerator extends ChunkGenerator implements NoiseBasedChunkGeneratorAccessor {
    public static final MapCodec<NoiseBasedChunkGenerator> CODEC = new MapCodec<>() {
        @Override
        public List<String> keys() {
            return List.of("biome_source", "settings");
        }
    };

    // Mutable: the mod swaps it through NoiseBasedChunkGeneratorAccessor.
    private Holder<NoiseGeneratorSettings> settings;

    public NoiseBasedChunkGenerator(BiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        super(biomeSource);
        this.settings = settings;
    }

    public Holder<NoiseGeneratorSettings> generatorSettings() {
        return settings;
    }

    @Override
    public void setSettings(Holder<NoiseGeneratorSettings> settings) {
        this.settings = settings;
    }

    @Override
    protected MapCodec<? extends ChunkGenerator> codec() {
        return CODEC;
    }

    @Override
    public int getSeaLevel() {
        return settings.value().seaLevel();
    }

    // Terrain is not generated here: the chunk comes back as it was given.
    public CompletableFuture<ChunkAccess> fillFromNoise(Blender blender, RandomState randomState,
            StructureManager structureManager, ChunkAccess chunk) {
        // Minecraft's version fills the chunk on a background executor; this future is already
        // complete, so anything chained on it runs at once on the calling thread.
        return CompletableFuture.completedFuture(chunk);
    }

    // Surface rules are not applied here; both forms leave the chunk unchanged.
    public void buildSurface(WorldGenRegion region, StructureManager structureManager, RandomState randomState,
            ChunkAccess chunk) {
    }

    public void buildSurface(ChunkAccess chunk, WorldGenerationContext context, RandomState randomState,
            StructureManager structureManager, BiomeManager biomeManager, Registry<Biome> biomeRegistry,
            Blender blender) {
    }
}
