/*
 * Checks that NativeStructureCache builds a generation context for a layer's level stem, keeps it
 * per stem until a call brings a new seed, and maps a structure to the stack layer whose structure
 * sets place it in one of that layer's biomes. Each test fills its instance's registries, then
 * startServer saves a stack and fires the server-start handler before any query. Registries are
 * per test because JUnit makes a new instance for each test method. The game folder and the cache
 * are shared, so every test asks with seeds that no other test uses.
 */
package com.altetia.tectoniclayers.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.stack.StackConfigStore;
import com.mojang.serialization.MapCodec;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.levelgen.synth.NormalNoise;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The cache is static and keyed by stem, emptied only when the seed changes, so every test asks with
 * seeds of its own. The Nether stem's type (min Y 8, height 256) is taller than its noise (128); the
 * End's noise (300) is taller than its type (256).
 */
class NativeStructureCacheTest {
    private static Path gameDir;

    /**
     * Two distinct holders, so a structure's biome set tells which generator's biome source holds
     * it.
     */
    private final Holder<Biome> netherBiome = biome();
    private final Holder<Biome> endBiome = biome();
    /**
     * These noise bounds differ from the stem types set in registerStems, so the assertions show
     * which source the context's bounds come from: here min Y -16 and height 128, against the
     * type's 8 and 256.
     */
    private final NoiseBasedChunkGenerator netherGenerator = generator(netherBiome, -16, 128);
    private final NoiseBasedChunkGenerator endGenerator = generator(endBiome, 0, 300);
    /**
     * Fresh per test, so a stem registered in one test is missing in the next; besides these
     * three, the access holds only an empty noise registry.
     */
    private final MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
    private final MappedRegistry<StructureSet> sets = new MappedRegistry<>(Registries.STRUCTURE_SET);
    private final MappedRegistry<Structure> structures = new MappedRegistry<>(Registries.STRUCTURE);
    private final RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(
            List.of(stems, sets, structures, new MappedRegistry<NormalNoise.NoiseParameters>(Registries.NOISE)));

    @BeforeAll
    static void ownFolders(@TempDir Path dir) {
        gameDir = dir;
        FMLPaths.setGameDir(dir);
    }

    /**
     * Builds contexts for seed 1 and checks the cache, then asks with seed 2 once the newest
     * server has a live Nether level.
     */
    @Test
    void contextIsBuiltFromTheRegisteredStemAndKeptPerStemUntilTheSeedChanges() {
        registerStems();
        MinecraftServer server = startServer("minecraft:the_end", "minecraft:overworld", "minecraft:the_nether");

        NativeStructureCache.Ctx nether = NativeStructureCache.get(access, LevelStem.NETHER, 1L);
        NativeStructureCache.Ctx end = NativeStructureCache.get(access, LevelStem.END, 1L);
        // The context holds the stem's own generator and biome source, not copies.
        assertSame(netherGenerator, nether.generator);
        assertSame(netherGenerator.getBiomeSource(), nether.biomeSource);
        // In these two stems the bounds follow the taller source: the Nether type (8, 256) beats
        // its noise (-16, 128), while for the End the noise (0, 300) beats the type.
        assertEquals(List.of(8, 256, 1L, 1L), List.of(nether.nativeMinY, nether.nativeHeight, nether.randomState.seed(), nether.state.getLevelSeed()));
        assertEquals(List.of(0, 300), List.of(end.nativeMinY, end.nativeHeight));
        // The same stem and seed give back the cached object.
        assertSame(nether, NativeStructureCache.get(access, LevelStem.NETHER, 1L));

        // A live Nether level of the new seed's server takes over generator, random state and bounds.
        NoiseBasedChunkGenerator live = generator(netherBiome, 0, 128);
        // The live state is made with seed 2, the seed asked for below.
        RandomState liveState = RandomState.create(live.generatorSettings().value(), null, 2L);
        server.addLevel(new ServerLevel(server, Level.NETHER, new DimensionType(0, 128, 128), live, liveState));
        // Seed 2 empties the cache, and the new context comes from the server's live Nether level,
        // not the registered stem.
        NativeStructureCache.Ctx rebuilt = NativeStructureCache.get(access, LevelStem.NETHER, 2L);
        assertNotSame(nether, rebuilt);
        assertSame(live, rebuilt.generator);
        assertSame(liveState, rebuilt.randomState);
        // 0 and 128 match both the live level's type and the live generator's noise, unlike the
        // stem's 8 and 256.
        assertEquals(List.of(0, 128), List.of(rebuilt.nativeMinY, rebuilt.nativeHeight));
    }

    @Test
    void aMissingOrNonNoiseStemGivesNullAndStaysNullUntilTheSeedChanges() {
        // Only its class matters here: it is a ChunkGenerator that is not noise-based.
        ChunkGenerator notNoise = new ChunkGenerator(null) {
            @Override
            protected MapCodec<? extends ChunkGenerator> codec() {
                return null;
            }
        };
        stems.register(LevelStem.END, new LevelStem(Holder.direct(DimensionType.end()), notNoise));
        startServer("minecraft:the_end", "minecraft:overworld", "minecraft:the_nether");

        // The End stem exists, but its generator is not noise-based.
        assertNull(NativeStructureCache.get(access, LevelStem.END, 10L));
        // No Nether stem is registered yet.
        assertNull(NativeStructureCache.get(access, LevelStem.NETHER, 10L));
        stems.register(LevelStem.NETHER, new LevelStem(Holder.direct(DimensionType.nether()), netherGenerator));
        // Registering the stem now changes nothing, because the null answer is kept for seed 10.
        assertNull(NativeStructureCache.get(access, LevelStem.NETHER, 10L));
        // A new seed empties the cache, so the stem registered above is found.
        assertSame(netherGenerator, NativeStructureCache.get(access, LevelStem.NETHER, 11L).generator);
    }

    /**
     * Checks stemFor and isStackedStructure against one structure set under two stacks, all at
     * seed 20.
     */
    @Test
    void stemForIsTheFirstLayerWhoseSetsListTheStructureInOneOfItsBiomes() {
        registerStems();
        Structure fortress = structure("fortress", netherBiome);
        Structure city = structure("city", endBiome);
        // Lists the End biome first, yet it resolves to the Nether below.
        Structure both = structure("both", endBiome, netherBiome);
        // A fresh biome that neither generator's biome source holds.
        Structure misplaced = structure("misplaced", biome());
        // Neither registered in the structure registry nor listed in any set.
        Structure unlisted = new Structure(HolderSet.direct(netherBiome), null) {};
        sets.register(ResourceLocation.withDefaultNamespace("all"), new StructureSet(List.of(
                entry(fortress), entry(city), entry(both), entry(misplaced))));
        // Top to bottom: End, overworld, Nether, so both layer stems are in play.
        startServer("minecraft:the_end", "minecraft:overworld", "minecraft:the_nether");

        assertEquals(LevelStem.NETHER, NativeStructureCache.stemFor(access, 20L, fortress));
        assertEquals(LevelStem.END, NativeStructureCache.stemFor(access, 20L, city));
        // The Nether is returned, though the End comes first in both the stack and this
        // structure's biome set.
        assertEquals(LevelStem.NETHER, NativeStructureCache.stemFor(access, 20L, both));
        // Listed in the set, but its only biome lies in no layer's biome source.
        assertNull(NativeStructureCache.stemFor(access, 20L, misplaced));
        // Listed in no structure set, so not stacked, even though its biome is the Nether's.
        assertFalse(NativeStructureCache.isStackedStructure(access, 20L, unlisted));
        assertTrue(NativeStructureCache.isStackedStructure(access, 20L, city));

        // A stack without the End asks the Nether only.
        startServer("minecraft:overworld", "minecraft:the_nether");
        // Same seed 20, but the city's only layer has left the stack, so no stem is returned.
        assertNull(NativeStructureCache.stemFor(access, 20L, city));
        assertEquals(LevelStem.NETHER, NativeStructureCache.stemFor(access, 20L, both));
    }

    /**
     * The Nether gets a type taller than its generator's noise; the End gets the stock End type.
     */
    private void registerStems() {
        stems.register(LevelStem.NETHER, new LevelStem(Holder.direct(new DimensionType(8, 256, 128)), netherGenerator));
        stems.register(LevelStem.END, new LevelStem(Holder.direct(DimensionType.end()), endGenerator));
    }

    /** Saves the stack and starts a server over this test's registries, as a starting world does. */
    private MinecraftServer startServer(String... topToBottom) {
        // Saved before the start event fires, so the handler sees this stack; entries run top to
        // bottom.
        StackConfigStore.save(new StackConfigStore.StackConfigData(List.of(topToBottom), "minecraft:overworld", Map.of(), null, null));
        // The world options carry seed 0; the queries pass their own seeds.
        MinecraftServer server = new MinecraftServer(access, new PrimaryLevelData(new WorldOptions(0L, true)), gameDir);
        TectonicLayersMod.onServerAboutToStart(new ServerAboutToStartEvent(server));
        return server;
    }

    @SafeVarargs
    private Structure structure(String name, Holder<Biome>... biomes) {
        Structure structure = new Structure(HolderSet.direct(biomes), null) {};
        structures.register(ResourceLocation.withDefaultNamespace(name), structure);
        return structure;
    }

    /**
     * Weight 1; weight plays no part in these assertions.
     */
    private static StructureSet.StructureSelectionEntry entry(Structure structure) {
        return new StructureSet.StructureSelectionEntry(Holder.direct(structure), 1);
    }

    /**
     * The router's fifteen slots are null; the tests rely only on the noise bounds and the
     * one-biome source.
     */
    private static NoiseBasedChunkGenerator generator(Holder<Biome> biome, int minY, int height) {
        NoiseRouter noNoise = new NoiseRouter(null, null, null, null, null, null, null, null, null, null, null, null, null, null, null);
        return new NoiseBasedChunkGenerator(new MultiNoiseBiomeSource(Map.of(new Climate.ParameterPoint(0, 0, 0, 0, 0, 0), biome)),
                Holder.direct(new NoiseGeneratorSettings(new NoiseSettings(minY, height), null, null, noNoise, null, List.of(), 32, false, false, false, false)));
    }

    /**
     * Each call makes a new holder, so biomes compare by identity.
     */
    private static Holder<Biome> biome() {
        return Holder.direct(new Biome(null, null, null));
    }
}
