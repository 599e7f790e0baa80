/*
 * Tests LayeredBiomeSource, built from three Answering sources, for how it picks a source per
 * quart Y and how it unions possible biomes. Answering memoizes one direct biome holder per (x, y,
 * z), so assertSame shows both which source answered and at which position. `startServer` wraps a
 * LEVEL_STEM registry in a new server and passes it to the mod's about-to-start hook. The tests
 * expect the registered Nether and End stems' generator sources to answer when those stems are
 * registered, and the constructor's own sources otherwise.
 */
package com.altetia.tectoniclayers.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.mojang.serialization.MapCodec;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Default stack, 256-block Nether and End: the Nether band is -592..-337, the Overworld -336..319
 * and the End 320..575; quart Y -85 is block -340 and quart 80 is block 320.
 */
class LayeredBiomeSourceTest {
    /**
     * X and Z are fixed so that only Y varies between lookups.
     */
    private static final int X = 5;
    private static final int Z = -9;

    private static Path gameDir;

    private final Answering overworld = new Answering();
    private final Answering nether = new Answering();
    private final Answering end = new Answering();
    /**
     * Placed inside the registered stems' generators; kept separate from the constructor's sources
     * so a result shows which pair answered.
     */
    private final Answering registeredNether = new Answering();
    private final Answering registeredEnd = new Answering();
    /**
     * Field initializers run for each test instance, so every test starts with fresh sources and a
     * fresh layered source.
     */
    private final LayeredBiomeSource layered = new LayeredBiomeSource(overworld, nether, end);

    @BeforeAll
    static void ownFolders(@TempDir Path dir) {
        gameDir = dir;
        FMLPaths.setGameDir(dir);
    }

    @Test
    void eachBandAnswersFromTheRegisteredStemChosenByTheBlockYOfTheQuart() {
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        stems.register(LevelStem.NETHER, new LevelStem(Holder.direct(DimensionType.nether()), new Generator(registeredNether)));
        stems.register(LevelStem.END, new LevelStem(Holder.direct(DimensionType.end()), new Generator(registeredEnd)));
        startServer(stems);

        // Quart -84 is block -336, the Overworld's bottom; quart 79 is block 316, still in the
        // Overworld below the End's 320.
        assertSame(registeredNether.at(X, -85, Z), layered.getNoiseBiome(X, -85, Z, null));
        assertSame(overworld.at(X, -84, Z), layered.getNoiseBiome(X, -84, Z, null));
        assertSame(overworld.at(X, 79, Z), layered.getNoiseBiome(X, 79, Z, null));
        assertSame(registeredEnd.at(X, 80, Z), layered.getNoiseBiome(X, 80, Z, null));
    }

    @Test
    void builtSourcesAnswerWhenTheStemsAreNotRegistered() {
        // An empty stem registry, so neither the Nether nor the End stem is present.
        startServer(new MappedRegistry<>(Registries.LEVEL_STEM));

        assertSame(nether.at(X, -85, Z), layered.getNoiseBiome(X, -85, Z, null));
        assertSame(end.at(X, 80, Z), layered.getNoiseBiome(X, 80, Z, null));
    }

    @Test
    void possibleBiomesAreTheUnionOfTheThreeSources() {
        Holder<Biome> plains = biome();
        Holder<Biome> wastes = biome();
        Holder<Biome> islands = biome();
        Holder<Biome> shared = biome();
        overworld.possible = Set.of(plains, shared);
        nether.possible = Set.of(wastes, shared);
        end.possible = Set.of(islands);

        // The `shared` biome comes from two sources but appears once in the set.
        assertEquals(Set.of(plains, wastes, islands, shared), layered.possibleBiomes());
    }

    private static void startServer(MappedRegistry<LevelStem> stems) {
        // The registry access holds only the given stem registry.
        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(List.of(stems));
        TectonicLayersMod.onServerAboutToStart(new ServerAboutToStartEvent(
                new MinecraftServer(access, new PrimaryLevelData(new WorldOptions(0L, true)), gameDir)));
    }

    private static Holder<Biome> biome() {
        // The biome's parts are null; the tests rely only on each holder's identity.
        return Holder.direct(new Biome(null, null, null));
    }

    /** Answers one biome per quart position, so a result shows which source ran and where. */
    private static final class Answering extends BiomeSource {
        private final Map<List<Integer>, Holder<Biome>> answers = new HashMap<>();
        private Set<Holder<Biome>> possible = Set.of();

        Holder<Biome> at(int x, int y, int z) {
            // computeIfAbsent makes repeated lookups at a position return the same holder, whether
            // the test or the layered source asks first.
            return answers.computeIfAbsent(List.of(x, y, z), key -> biome());
        }

        @Override
        public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
            return at(x, y, z);
        }

        @Override
        protected Stream<Holder<Biome>> collectPossibleBiomes() {
            // Defaults to an empty set until a test assigns `possible`.
            return possible.stream();
        }

        @Override
        protected MapCodec<? extends BiomeSource> codec() {
            return null;
        }
    }

    /**
     * Wraps an Answering source so a LevelStem can carry it into the registry.
     */
    private static final class Generator extends ChunkGenerator {
        Generator(BiomeSource biomeSource) {
            super(biomeSource);
        }

        @Override
        protected MapCodec<? extends ChunkGenerator> codec() {
            return null;
        }
    }
}
