/*
 * Builds and caches one context per Nether or End level-stem key, holding that dimension's
 * generator, biome source, random state, structure state and native vertical range. It uses these
 * contexts to decide which stacked layer a structure belongs to. get clears the cache whenever a
 * different seed is asked for, and builds missing entries under a single lock. stemFor tries
 * Nether before End. A structure matches a layer only if that layer's structure sets list it and
 * at least one of its biomes can occur in that layer's biome source. The second kind of mismatch
 * is logged once per dimension and structure.
 */
package com.altetia.tectoniclayers.worldgen;

import com.altetia.tectoniclayers.TectonicLayersMod;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureSet;

/**
 * Shared cache of native Nether/End generation contexts.
 *
 * <p>Contexts are built once per dimension and reset when the seed changes.
 */
public final class NativeStructureCache {
    public static final class Ctx {
        public final ChunkGenerator generator;
        public final BiomeSource biomeSource;
        public final RandomState randomState;
        public final ChunkGeneratorStructureState state;
        public final int nativeMinY;
        public final int nativeHeight;

        Ctx(ChunkGenerator generator, BiomeSource biomeSource, RandomState randomState,
            ChunkGeneratorStructureState state, int nativeMinY, int nativeHeight) {
            this.generator = generator;
            this.biomeSource = biomeSource;
            this.randomState = randomState;
            this.state = state;
            this.nativeMinY = nativeMinY;
            this.nativeHeight = nativeHeight;
        }
    }

    private static final Object LOCK = new Object();
    /**
     * Long.MIN_VALUE marks "no seed yet", so the first call with any other seed resets the
     * still-empty cache.
     */
    private static long cachedSeed = Long.MIN_VALUE;
    private static final Map<ResourceKey<LevelStem>, Ctx> CACHE = new HashMap<>();
    /**
     * A concurrent set is used because the mismatch logging runs outside LOCK.
     */
    private static final Set<String> LOGGED_BIOME_MISMATCHES = ConcurrentHashMap.newKeySet();

    private NativeStructureCache() {}

    public static Ctx get(RegistryAccess access, ResourceKey<LevelStem> stemKey, long seed) {
        synchronized (LOCK) {
            if (seed != cachedSeed) {
                CACHE.clear();
                cachedSeed = seed;
            }
            // containsKey is used instead of checking get for null, so a null result from a failed
            // build stays cached and is not retried until the seed changes.
            if (CACHE.containsKey(stemKey)) return CACHE.get(stemKey);

            Ctx ctx = build(access, stemKey, seed);
            CACHE.put(stemKey, ctx);
            return ctx;
        }
    }

    /**
     * Returns null when the registry has no such stem or its generator is not noise-based. When a
     * live server level exists for the key, that level's generator, random state and structure
     * state replace the registry's.
     */
    private static Ctx build(RegistryAccess access, ResourceKey<LevelStem> stemKey, long seed) {
        try {
            Registry<LevelStem> stemRegistry = access.registryOrThrow(Registries.LEVEL_STEM);
            LevelStem vanillaStem = stemRegistry.get(stemKey);
            if (vanillaStem == null
                || !(vanillaStem.generator() instanceof NoiseBasedChunkGenerator noiseGenerator)) {
                return null;
            }

            ChunkGenerator generator = noiseGenerator;
            RandomState randomState = null;
            ChunkGeneratorStructureState structureState = null;
            ServerLevel source = tectonic$resolveSourceLevel(stemKey);
            if (source != null) {
                generator = source.getChunkSource().getGenerator();
                randomState = source.getChunkSource().randomState();
                structureState = source.getChunkSource().getGeneratorState();
            }

            // Settings come from the live generator when it is noise-based, otherwise from the
            // registry stem's generator.
            NoiseBasedChunkGenerator settingsGenerator = generator instanceof NoiseBasedChunkGenerator noiseVersion
                ? noiseVersion
                : noiseGenerator;

            Holder<NoiseGeneratorSettings> settingsHolder = settingsGenerator.generatorSettings();
            // The vertical range is resolved in three steps, each overriding the last. The noise
            // settings come first. The dimension type then replaces minY and raises height only if
            // its own is larger: settings height 128 with type height 256 gives 256. The live
            // level's build limits override both. If the type lookup throws, the settings values
            // stand.
            int nativeMinY = settingsHolder.value().noiseSettings().minY();
            int nativeHeight = Math.max(1, settingsHolder.value().noiseSettings().height());
            try {
                nativeHeight = Math.max(nativeHeight, vanillaStem.type().value().height());
                nativeMinY = vanillaStem.type().value().minY();
            } catch (RuntimeException ignored) {}

            if (source != null) {
                nativeMinY = source.getMinBuildHeight();
                nativeHeight = Math.max(1, source.getMaxBuildHeight() - source.getMinBuildHeight());
            }

            // Without a live level, the random state is built from the settings, the noise
            // registry lookup and the seed. The structure state is then built from that random
            // state.
            if (randomState == null) {
                randomState = RandomState.create(settingsHolder.value(),
                    access.lookupOrThrow(Registries.NOISE), seed);
            }
            if (structureState == null) {
                structureState = generator.createState(access.lookupOrThrow(Registries.STRUCTURE_SET), randomState, seed);
            }
            return new Ctx(generator, generator.getBiomeSource(), randomState, structureState, nativeMinY, nativeHeight);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    public static boolean isStackedStructure(RegistryAccess access, long seed, Structure structure) {
        return stemFor(access, seed, structure) != null;
    }

    public static ResourceKey<LevelStem> stemFor(RegistryAccess access, long seed, Structure structure) {
        // Because Nether is checked first, a structure that qualifies for both layers is assigned
        // to the Nether. A disabled layer is skipped without building its context.
        if (TectonicLayersMod.hasNetherLayer()) {
            Ctx netherCtx = get(access, LevelStem.NETHER, seed);
            if (containsStructure(netherCtx, structure) && biomeCompatible(netherCtx, structure)) {
                return LevelStem.NETHER;
            }
            tectonic$logBiomeMismatch(access, LevelStem.NETHER, netherCtx, structure);
        }
        if (TectonicLayersMod.hasEndLayer()) {
            Ctx endCtx = get(access, LevelStem.END, seed);
            if (containsStructure(endCtx, structure) && biomeCompatible(endCtx, structure)) {
                return LevelStem.END;
            }
            tectonic$logBiomeMismatch(access, LevelStem.END, endCtx, structure);
        }
        return null;
    }

    private static boolean containsStructure(Ctx ctx, Structure structure) {
        if (ctx == null) return false;
        try {
            // Structures are matched by reference identity against every entry of every possible
            // structure set.
            for (Holder<StructureSet> holder : ctx.state.possibleStructureSets()) {
                for (StructureSet.StructureSelectionEntry entry : holder.value().structures()) {
                    if (entry.structure().value() == structure) return true;
                }
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    private static boolean biomeCompatible(Ctx ctx, Structure structure) {
        if (ctx == null) return false;
        try {
            // One overlapping biome is enough. A structure with no biomes never matches.
            for (Holder<Biome> biome : structure.biomes()) {
                if (ctx.biomeSource.possibleBiomes().contains(biome)) return true;
            }
        } catch (RuntimeException ignored) {}
        return false;
    }

    /**
     * Returns null when no server is running or the key is neither Nether nor End, which makes
     * build fall back to the registry generator and create its own states.
     */
    private static ServerLevel tectonic$resolveSourceLevel(ResourceKey<LevelStem> stemKey) {
        MinecraftServer server = TectonicLayersMod.getCurrentServer();
        if (server == null) return null;
        if (stemKey == LevelStem.NETHER) {
            return TectonicLayersMod.getSourceLevel(server, LevelStem.NETHER);
        }
        if (stemKey == LevelStem.END) {
            return TectonicLayersMod.getSourceLevel(server, LevelStem.END);
        }
        return null;
    }

    private static void tectonic$logBiomeMismatch(RegistryAccess access, ResourceKey<LevelStem> stemKey, Ctx ctx, Structure structure) {
        // Only the case of a structure present in the structure sets but sharing no biome is
        // logged. A null context or an absent structure stays silent.
        if (ctx == null || !containsStructure(ctx, structure) || biomeCompatible(ctx, structure)) {
            return;
        }
        String structureId = String.valueOf(access.registryOrThrow(Registries.STRUCTURE).getKey(structure));
        String logKey = stemKey.location() + "|" + structureId;
        // add returns false for a key already seen, and the set is never cleared here, not even on
        // a seed change, so each dimension-and-structure pair warns at most once.
        if (LOGGED_BIOME_MISMATCHES.add(logKey)) {
            TectonicLayersMod.LOGGER.warn("Skipping stacked {} structure {} because it is present in the structure set but incompatible with that dimension's biome source.",
                stemKey.location(), structureId);
        }
    }
}
