// Stand-in for the host's net.minecraft.world.level.chunk.ChunkGenerator (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

import java.util.List;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Base of the chunk generators. No terrain or structure generation is rebuilt here. */
public abstract class ChunkGenerator {
    protected final BiomeSource biomeSource;

    protected ChunkGenerator(BiomeSource biomeSource) {
        this.biomeSource = biomeSource;
    }

    protected abstract MapCodec<? extends ChunkGenerator> codec();

    public BiomeSource getBiomeSource() {
        return biomeSource;
    }

    /** Plain default; generators with settings report their own. */
    public int getSeaLevel() {
        return 63;
    }

    public ChunkGeneratorStructureState createState(HolderLookup<StructureSet> structureSets, RandomState randomState, long seed) {
        List<Holder<StructureSet>> sets = List.copyOf(structureSets.listElements().toList());
        return new ChunkGeneratorStructureState(randomState, biomeSource, seed, sets);
    }

    /** Structure placement is world generation, which is not simulated: the chunk gets no new starts. */
    public void createStructures(RegistryAccess registryAccess, ChunkGeneratorStructureState structureState,
                                 StructureManager structureManager, ChunkAccess chunk,
                                 StructureTemplateManager structureTemplateManager) {
    }

    public BiomeGenerationSettings getBiomeGenerationSettings(Holder<Biome> biome) {
        return biome.value().getGenerationSettings();
    }

    /**
     * Nearest structure start of the set among the level's loaded chunks within searchRadius
     * chunks, located at its chunk's minimum block corner at Y 0; null when there is none.
     */
    public Pair<BlockPos, Holder<Structure>> findNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                                    BlockPos pos, int searchRadius,
                                                                    boolean skipKnownStructures) {
        ChunkPos center = new ChunkPos(pos);
        Pair<BlockPos, Holder<Structure>> nearest = null;
        long best = Long.MAX_VALUE;
        for (int dx = -searchRadius; dx <= searchRadius; dx++) {
            for (int dz = -searchRadius; dz <= searchRadius; dz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(center.x + dx, center.z + dz);
                if (chunk == null) {
                    continue;
                }
                for (StructureStart start : chunk.getAllStarts().values()) {
                    for (Holder<Structure> holder : structures) {
                        if (holder.value() == start.getStructure()) {
                            long d = (long) dx * dx + (long) dz * dz;
                            if (d < best) {
                                best = d;
                                ChunkPos at = chunk.getPos();
                                nearest = Pair.of(new BlockPos(at.getMinBlockX(), 0, at.getMinBlockZ()), holder);
                            }
                        }
                    }
                }
            }
        }
        return nearest;
    }
}
