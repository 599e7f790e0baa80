/*
 * Replaces the chunk generator's biome decoration for overworld chunks made by a
 * LayeredChunkGenerator. When the region belongs to the overworld, the head hook does the whole
 * job and cancels vanilla. It places structure starts in the real region, runs the overworld's
 * features through a ShiftedWorldGenLevel limited to the overworld band, then runs the nether and
 * end feature passes for their bands. If the head hook lets vanilla run, the argument hook may
 * swap in a shifted level for the overworld band, and the return hook adds the nether and end
 * passes afterwards. Static caches hold per-registry structure groupings and per-generator step
 * feature lists, and two key sets make each log message print once.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.worldgen.LayeredChunkGenerator;
import com.altetia.tectoniclayers.worldgen.NativeStructureCache;
import com.altetia.tectoniclayers.worldgen.ShiftedWorldGenLevel;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.QuartPos;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorDecorationMixin {
    /**
     * Keys of native decoration log messages already printed. Set.add returns true only the first
     * time a key is seen, so each biome-source class and band logs once while the class is loaded.
     */
    @Unique
    private static final Set<String> tectonic$loggedNativeDecoration = ConcurrentHashMap.newKeySet();

    /**
     * Records whether the head hook and the return hook have each logged that they are active, so
     * each message appears once.
     */
    @Unique
    private static final Set<String> tectonic$loggedDecorationHook = ConcurrentHashMap.newKeySet();

    /** Registry → structures grouped by decoration step ordinal.  Avoids re-streaming the registry on every chunk. */
    @Unique
    private static final ConcurrentHashMap<Integer, Map<Integer, List<Structure>>> tectonic$structuresByStepCache = new ConcurrentHashMap<>();

    /** Per-native-generator: featuresPerStep is identical for every chunk, so build once and reuse. */
    @Unique
    private static final ConcurrentHashMap<String, List<FeatureSorter.StepFeatureData>> tectonic$featureStepsCache = new ConcurrentHashMap<>();

    /**
     * Head hook. For a layered generator decorating an overworld WorldGenRegion, it does all
     * decoration itself and cancels, so neither the vanilla body nor the return hook runs. Other
     * generators, non-region levels and other dimensions fall through untouched. require = 0 lets
     * loading continue even if the target isn't found.
     */
    @Inject(method = "applyBiomeDecoration(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/StructureManager;)V",
            at = @At("HEAD"),
            cancellable = true,
            require = 0)
    private void tectonic$replaceLayeredBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager, CallbackInfo ci) {
        // The mixin targets every ChunkGenerator, so the cast through Object is how this tests for
        // the layered subclass.
        if (!((Object) this instanceof LayeredChunkGenerator layered)) {
            return;
        }

        if (!(level instanceof WorldGenRegion region) || !(level.getLevel() instanceof ServerLevel overworldLevel) || overworldLevel.dimension() != Level.OVERWORLD) {
            return;
        }

        if (tectonic$loggedDecorationHook.add("head-hook")) {
            TectonicLayersMod.LOGGER.info("Layered applyBiomeDecoration hook active");
        }

        // Without registry access or a world seed, no pass can be seeded. The chunk is then left
        // undecorated by cancelling, rather than by falling back to vanilla.
        RegistryAccess registryAccess = TectonicLayersMod.getRegistryAccess();
        OptionalLong worldSeed = TectonicLayersMod.getWorldSeed();
        if (registryAccess == null || worldSeed.isEmpty()) {
            ci.cancel();
            return;
        }

        // All structure pieces for every step are placed before any feature pass runs.
        tectonic$placeLayeredStructures(region, chunk, structureManager, worldSeed.getAsLong());

        // An empty band (minimum above maximum) skips the overworld feature pass. The overworld
        // pass is unshifted: native and stacked minimum are both the band minimum, and the height
        // spans the band inclusively, e.g. -64..319 gives height 384.
        int overworldMinY = TectonicLayersMod.effectiveOverworldLayerMinY(overworldLevel);
        int overworldMaxY = TectonicLayersMod.effectiveOverworldLayerMaxY(overworldLevel);
        if (overworldMinY <= overworldMaxY) {
            BiomeSource overworldBiomeSource = layered.overworldBiomeSource();
            // A new NoiseBasedChunkGenerator is built per chunk. The featuresPerStep cache is
            // keyed by generator class and biome-source identity, so the cached lists are still
            // reused across these fresh instances.
            NoiseBasedChunkGenerator overworldNativeGenerator = new NoiseBasedChunkGenerator(
                    overworldBiomeSource,
                    layered.generatorSettings());
            tectonic$applyNativeFeatureDecoration(
                    region,
                    chunk,
                    overworldNativeGenerator,
                    overworldBiomeSource,
                    overworldLevel.getChunkSource().randomState(),
                    overworldMinY,
                    overworldMaxY - overworldMinY + 1,
                    overworldMinY,
                    overworldMaxY,
                    overworldLevel.getSeaLevel());
        }

        // The nether and end passes run after the overworld pass, on the same unshifted region.
        tectonic$runNativeNonOverworldDecorationPasses(layered, region, chunk, registryAccess, worldSeed.getAsLong());
        ci.cancel();
    }

    /**
     * Places the structure starts that touch this chunk, step by step, into the real region using
     * this generator. Each placement is clipped to the chunk's writable box.
     */
    @Unique
    private void tectonic$placeLayeredStructures(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager, long worldSeed) {
        // Nothing is placed when structure generation is disabled or the chunk lies in debug void
        // terrain.
        if (!structureManager.shouldGenerateStructures()) {
            return;
        }

        ChunkPos chunkPos = chunk.getPos();
        if (SharedConstants.debugVoidTerrain(chunkPos)) {
            return;
        }

        // The decoration seed comes from the corner block of the chunk's lowest section; only its
        // X and Z enter the seed.
        SectionPos sectionPos = SectionPos.of(chunkPos, level.getMinSection());
        BlockPos blockPos = sectionPos.origin();
        Registry<Structure> structureRegistry = level.registryAccess().registryOrThrow(Registries.STRUCTURE);

        // Cache the registry → structures-by-step map.
        Map<Integer, List<Structure>> structuresByStep = tectonic$structuresByStep(structureRegistry);

        // The random starts from a unique seed but is reseeded per structure. That makes each
        // placement reproducible from the world seed, chunk and step.
        WorldgenRandom worldgenRandom = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
        long decorationSeed = worldgenRandom.setDecorationSeed(worldSeed, blockPos.getX(), blockPos.getZ());
        int maxStep = GenerationStep.Decoration.values().length;

        try {
            for (int step = 0; step < maxStep; step++) {
                int featureIndex = 0;
                // featureIndex counts structures within one step, so the n-th structure in step s
                // always gets the seed fixed by (decorationSeed, n, s).
                for (Structure structure : structuresByStep.getOrDefault(step, Collections.emptyList())) {
                    worldgenRandom.setFeatureSeed(decorationSeed, featureIndex, step);
                    // Text for crash reports: the structure's registry key, or its toString when
                    // it has no key.
                    Supplier<String> descriptionSupplier = () -> structureRegistry.getResourceKey(structure).map(Object::toString).orElseGet(structure::toString);

                    try {
                        level.setCurrentlyGenerating(descriptionSupplier);
                        structureManager.startsForStructure(sectionPos, structure).forEach(start ->
                                start.placeInChunk(level, structureManager, (ChunkGenerator) (Object) this, worldgenRandom, tectonic$writableArea(chunk), chunkPos));
                        featureIndex++;
                    } catch (Exception exception) {
                        CrashReport crashReport = CrashReport.forThrowable(exception, "Feature placement");
                        crashReport.addCategory("Feature").setDetail("Description", descriptionSupplier::get);
                        // ReportedException is a RuntimeException, so the outer catch below wraps
                        // it again in a Biome decoration report that carries the chunk coordinates
                        // and seed.
                        throw new ReportedException(crashReport);
                    }
                }
            }
            // Cleared only when the loop completes; on failure the exception propagates instead.
            level.setCurrentlyGenerating(null);
        } catch (Exception exception) {
            CrashReport crashReport = CrashReport.forThrowable(exception, "Biome decoration");
            crashReport.addCategory("Generation").setDetail("CenterX", chunkPos.x).setDetail("CenterZ", chunkPos.z).setDetail("Decoration Seed", decorationSeed);
            throw new ReportedException(crashReport);
        }
    }

    /**
     * Groups the registry's structures by decoration step ordinal and caches the result under the
     * registry's identity hash, so later chunks with the same registry reuse the grouping. Steps
     * with no structures are absent from the map, which is why the caller uses getOrDefault.
     */
    @Unique
    private static Map<Integer, List<Structure>> tectonic$structuresByStep(Registry<Structure> registry) {
        int key = System.identityHashCode(registry);
        return tectonic$structuresByStepCache.computeIfAbsent(key, k ->
                registry.stream().collect(Collectors.groupingBy(structure -> structure.step().ordinal())));
    }

    /**
     * The box a structure may write into: the chunk's 16×16 column, from one above the minimum
     * build height to one below the maximum. For example, heights -64 and 320 give Y -63..319.
     */
    @Unique
    private static BoundingBox tectonic$writableArea(ChunkAccess chunk) {
        ChunkPos chunkPos = chunk.getPos();
        int minBlockX = chunkPos.getMinBlockX();
        int minBlockZ = chunkPos.getMinBlockZ();
        LevelHeightAccessor heightAccessor = chunk.getHeightAccessorForGeneration();
        int minY = heightAccessor.getMinBuildHeight() + 1;
        int maxY = heightAccessor.getMaxBuildHeight() - 1;
        return new BoundingBox(minBlockX, minY, minBlockZ, minBlockX + 15, maxY, minBlockZ + 15);
    }

    /**
     * Wraps the original region in a level shifted to the overworld layer band before vanilla runs.
     */
    @ModifyVariable(method = "applyBiomeDecoration", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private WorldGenLevel tectonic$clampBaseDecorationToOverworldBand(WorldGenLevel original) {
        // Same guards as the head hook. Anything other than a layered generator with an overworld
        // region and a non-empty band keeps the original level.
        if (!((Object) this instanceof LayeredChunkGenerator layered)) {
            return original;
        }
        if (!(original instanceof WorldGenRegion region) || !(original.getLevel() instanceof ServerLevel overworldLevel) || overworldLevel.dimension() != Level.OVERWORLD) {
            return original;
        }
        int minY = TectonicLayersMod.effectiveOverworldLayerMinY(overworldLevel);
        int maxY = TectonicLayersMod.effectiveOverworldLayerMaxY(overworldLevel);
        if (minY > maxY) {
            return original;
        }
        // Native and stacked ranges are equal here, so the wrapper only confines vanilla
        // decoration to the band without moving it, e.g. band 0..255 gives height 256.
        return new ShiftedWorldGenLevel(
                region,
                layered.overworldBiomeSource(),
                overworldLevel.getChunkSource().randomState(),
                minY,
                maxY - minY + 1,
                minY,
                maxY,
                overworldLevel.getSeaLevel(),
                false);
    }

    /**
     * After the base decoration, runs the native nether / end feature decoration passes for their layer bands.
     */
    @Inject(method = "applyBiomeDecoration(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/StructureManager;)V", at = @At("RETURN"), require = 0)
    private void tectonic$runNativeBiomeDecorationPasses(WorldGenLevel level, ChunkAccess chunk, StructureManager structureManager, CallbackInfo ci) {
        // Only reached when the head hook did not cancel.
        if (!((Object) this instanceof LayeredChunkGenerator layered)) {
            return;
        }

        // The level may be the raw region or the ShiftedWorldGenLevel made by the argument hook.
        // Either way, the passes below need the underlying region so each can build its own
        // shifted view.
        WorldGenRegion region;
        if (level instanceof WorldGenRegion directRegion) {
            region = directRegion;
        } else if (level instanceof ShiftedWorldGenLevel shiftedLevel && shiftedLevel.delegate() instanceof WorldGenRegion delegateRegion) {
            region = delegateRegion;
        } else {
            return;
        }

        if (tectonic$loggedDecorationHook.add("return-hook")) {
            TectonicLayersMod.LOGGER.info("Layered applyBiomeDecoration return hook active");
        }

        RegistryAccess registryAccess = TectonicLayersMod.getRegistryAccess();
        OptionalLong worldSeed = TectonicLayersMod.getWorldSeed();
        // Here a missing registry or seed only skips the extra passes, since vanilla decoration
        // has already run.
        if (registryAccess == null || worldSeed.isEmpty()) {
            return;
        }

        tectonic$runNativeNonOverworldDecorationPasses(layered, region, chunk, registryAccess, worldSeed.getAsLong());
    }

    /**
     * Runs the nether pass and then the end pass, each only if that layer is enabled. Each pass
     * prefers the cached native context from NativeStructureCache. Otherwise it builds a
     * generator, biome source and RandomState from the layered generator's settings and the world
     * seed.
     */
    @Unique
    private static void tectonic$runNativeNonOverworldDecorationPasses(
            LayeredChunkGenerator layered,
            WorldGenRegion region,
            ChunkAccess chunk,
            RegistryAccess registryAccess,
            long worldSeed
    ) {
        if (TectonicLayersMod.hasNetherLayer()) {
            NativeStructureCache.Ctx netherCtx = NativeStructureCache.get(registryAccess, LevelStem.NETHER, worldSeed);
            // The nether's native range comes from the context or from the nether noise settings,
            // while its stacked range is the configured nether band.
            ChunkGenerator netherNativeGenerator = netherCtx != null
                    ? netherCtx.generator
                    : new NoiseBasedChunkGenerator(layered.netherBiomeSource(), layered.netherSettings());
            BiomeSource netherNativeBiomeSource = netherCtx != null ? netherCtx.biomeSource : layered.netherBiomeSource();
            RandomState netherNativeRandomState = netherCtx != null ? netherCtx.randomState : RandomState.create(
                    layered.netherSettings().value(),
                    registryAccess.lookupOrThrow(Registries.NOISE),
                    worldSeed);
            tectonic$applyNativeFeatureDecoration(
                    region,
                    chunk,
                    netherNativeGenerator,
                    netherNativeBiomeSource,
                    netherNativeRandomState,
                    netherCtx != null ? netherCtx.nativeMinY : tectonic$netherNativeMinY(layered.netherSettings()),
                    netherCtx != null ? netherCtx.nativeHeight : tectonic$netherNativeHeight(layered.netherSettings()),
                    // Stacked range is the configured nether layer band.
                    tectonic$netherLayerMinY(layered.netherSettings()),
                    tectonic$netherBandTopY(),
                    tectonic$nativeSeaLevel(
                            netherNativeGenerator,
                            layered.netherSettings().value().seaLevel()));
        }

        if (TectonicLayersMod.hasEndLayer()) {
            NativeStructureCache.Ctx endCtx = NativeStructureCache.get(registryAccess, LevelStem.END, worldSeed);
            ChunkGenerator endNativeGenerator = endCtx != null
                    ? endCtx.generator
                    : new NoiseBasedChunkGenerator(layered.endBiomeSource(), layered.endSettings());
            BiomeSource endNativeBiomeSource = endCtx != null ? endCtx.biomeSource : layered.endBiomeSource();
            RandomState endNativeRandomState = endCtx != null ? endCtx.randomState : RandomState.create(
                    layered.endSettings().value(),
                    registryAccess.lookupOrThrow(Registries.NOISE),
                    worldSeed);
            // The end's stacked range starts at the configured end minimum and has the native
            // height, so it maps one to one. For example, a minimum of 400 with height 256 gives
            // 400..655.
            int endMinY = tectonic$endLayerMinY(layered.endSettings());
            int endHeight = tectonic$endNativeHeight(layered.endSettings());
            tectonic$applyNativeFeatureDecoration(
                    region,
                    chunk,
                    endNativeGenerator,
                    endNativeBiomeSource,
                    endNativeRandomState,
                    tectonic$endNativeMinY(layered.endSettings()),
                    endHeight,
                    endMinY,
                    endMinY + endHeight - 1,
                    tectonic$nativeSeaLevel(endNativeGenerator, layered.endSettings().value().seaLevel()));
        }
    }

    /**
     * Runs one dimension's placed features over this chunk through a ShiftedWorldGenLevel that
     * maps the native Y range onto the stacked range. Only features of biomes sampled around the
     * chunk are placed. Within each step they run in ascending global index, each seeded from the
     * decoration seed, its index and the step.
     */
    @Unique
    private static void tectonic$applyNativeFeatureDecoration(
            WorldGenRegion level,
            ChunkAccess chunk,
            ChunkGenerator nativeGenerator,
            BiomeSource nativeBiomeSource,
            RandomState nativeRandomState,
            int nativeMinY,
            int nativeHeight,
            int stackedMinY,
            int stackedMaxY,
            int nativeSeaLevel
    ) {
        ShiftedWorldGenLevel shiftedLevel = new ShiftedWorldGenLevel(
                level,
                nativeBiomeSource,
                nativeRandomState,
                nativeMinY,
                nativeHeight,
                stackedMinY,
                stackedMaxY,
                nativeSeaLevel,
                false);

        // featuresPerStep is the same for every chunk in a given native generator — build once and cache.
        List<FeatureSorter.StepFeatureData> featuresPerStep = tectonic$featuresPerStep(nativeGenerator, nativeBiomeSource);

        // Sample the native biome source across a 3×3 chunk window at the bottom, middle and top of the native range.
        Set<Holder<Biome>> sampledBiomes = new ObjectArraySet<>();
        ChunkPos chunkPos = chunk.getPos();
        // Samples 3 heights at 3×3 points in each of 9 chunks, 243 lookups in all. With native
        // minimum 0 and height 128, the Y values are 0, 64 and 127; Math.max keeps the middle at
        // or above the minimum.
        int sampleMinY = nativeMinY;
        int sampleTopY = nativeMinY + nativeHeight - 1;
        int sampleMidY = nativeMinY + Math.max(0, nativeHeight / 2);
        int[] sampleBlockX = { 0, 8, 15 };
        int[] sampleBlockZ = { 0, 8, 15 };
        int[] sampleY = { sampleMinY, sampleMidY, sampleTopY };
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                // The eight neighbouring chunks are sampled too, so biomes found only next to this
                // chunk still add their features.
                ChunkPos neighbour = new ChunkPos(chunkPos.x + dx, chunkPos.z + dz);
                for (int oX : sampleBlockX) {
                    for (int oZ : sampleBlockZ) {
                        int blockX = neighbour.getMinBlockX() + oX;
                        int blockZ = neighbour.getMinBlockZ() + oZ;
                        for (int blockY : sampleY) {
                            // QuartPos.fromBlock turns block coordinates into the 4-block biome
                            // grid, e.g. block 15 becomes quart 3.
                            Holder<Biome> sample = nativeBiomeSource.getNoiseBiome(
                                    QuartPos.fromBlock(blockX),
                                    QuartPos.fromBlock(blockY),
                                    QuartPos.fromBlock(blockZ),
                                    nativeRandomState.sampler());
                            sampledBiomes.add(sample);
                        }
                    }
                }
            }
        }
        // Drops biomes missing from possibleBiomes, which is what featuresPerStep was built from,
        // so indexMapping only sees features it knows.
        sampledBiomes.retainAll(nativeBiomeSource.possibleBiomes());
        // With no biomes left, nothing is placed, and a skip message logs once per biome-source
        // class and band.
        if (sampledBiomes.isEmpty()) {
            String logKey = nativeBiomeSource.getClass().getName() + "|" + stackedMinY + "|" + stackedMaxY + "|empty";
            if (tectonic$loggedNativeDecoration.add(logKey)) {
                TectonicLayersMod.LOGGER.info(
                        "Native stacked decoration pass skipped: chunk={} nativeY={}..{} stackedY={}..{} sampledBiomes=0",
                        chunkPos,
                        nativeMinY,
                        nativeMinY + nativeHeight - 1,
                        stackedMinY,
                        stackedMaxY);
            }
            return;
        }

        // The seed uses the shifted level's seed and the chunk's corner X and Z.
        SectionPos sectionPos = SectionPos.of(chunkPos, shiftedLevel.getMinSection());
        BlockPos blockPos = sectionPos.origin();
        WorldgenRandom worldgenRandom = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
        long decorationSeed = worldgenRandom.setDecorationSeed(shiftedLevel.getSeed(), blockPos.getX(), blockPos.getZ());

        try {
            Registry<PlacedFeature> placedFeatures = shiftedLevel.registryAccess().registryOrThrow(Registries.PLACED_FEATURE);
            // The loop covers the larger of the enum size and featuresPerStep's size; steps beyond
            // featuresPerStep are skipped.
            int maxStep = Math.max(GenerationStep.Decoration.values().length, featuresPerStep.size());
            int attemptedFeatures = 0;
            for (int step = 0; step < maxStep; step++) {
                if (step >= featuresPerStep.size()) {
                    continue;
                }
                // Union of global feature indices across all sampled biomes for this step. The set
                // drops duplicates when biomes share a feature.
                IntArraySet orderedFeatureIndices = new IntArraySet();
                for (Holder<Biome> holder : sampledBiomes) {
                    List<HolderSet<PlacedFeature>> biomeFeatures = nativeGenerator.getBiomeGenerationSettings(holder).features();
                    if (step < biomeFeatures.size()) {
                        FeatureSorter.StepFeatureData stepData = featuresPerStep.get(step);
                        biomeFeatures.get(step).stream()
                                .map(Holder::value)
                                .forEach(feature -> orderedFeatureIndices.add(stepData.indexMapping().applyAsInt(feature)));
                    }
                }

                int[] sortedIndices = orderedFeatureIndices.toIntArray();
                // Sorting puts features in the step's global order, so placement order doesn't
                // depend on which biome was sampled first.
                Arrays.sort(sortedIndices);
                FeatureSorter.StepFeatureData stepData = featuresPerStep.get(step);
                for (int featureIndex : sortedIndices) {
                    PlacedFeature placedFeature = stepData.features().get(featureIndex);
                    attemptedFeatures++;
                    Supplier<String> descriptionSupplier = () -> placedFeatures.getResourceKey(placedFeature).map(Object::toString).orElseGet(placedFeature::toString);
                    // Reseeding with the global index keeps each feature's random stream the same
                    // no matter which other features run.
                    worldgenRandom.setFeatureSeed(decorationSeed, featureIndex, step);
                    try {
                        shiftedLevel.setCurrentlyGenerating(descriptionSupplier);
                        // Placement starts from the chunk's corner block and runs against the
                        // shifted level with the native generator.
                        placedFeature.placeWithBiomeCheck(shiftedLevel, nativeGenerator, worldgenRandom, blockPos);
                    } catch (Exception exception) {
                        CrashReport crashReport = CrashReport.forThrowable(exception, "Feature placement");
                        crashReport.addCategory("Feature").setDetail("Description", descriptionSupplier::get);
                        throw new ReportedException(crashReport);
                    }
                }
            }
            // After a completed pass, a summary logs once per biome-source class and band.
            String logKey = nativeBiomeSource.getClass().getName() + "|" + stackedMinY + "|" + stackedMaxY;
            if (tectonic$loggedNativeDecoration.add(logKey)) {
                TectonicLayersMod.LOGGER.info(
                        "Native stacked decoration pass: chunk={} nativeY={}..{} stackedY={}..{} sampledBiomes={} attemptedFeatures={}",
                        chunkPos,
                        nativeMinY,
                        nativeMinY + nativeHeight - 1,
                        stackedMinY,
                        stackedMaxY,
                        sampledBiomes.size(),
                        attemptedFeatures);
            }
            shiftedLevel.setCurrentlyGenerating(null);
        } catch (Exception exception) {
            CrashReport crashReport = CrashReport.forThrowable(exception, "Biome decoration");
            crashReport.addCategory("Generation").setDetail("CenterX", chunkPos.x).setDetail("CenterZ", chunkPos.z).setDetail("Decoration Seed", decorationSeed);
            throw new ReportedException(crashReport);
        }
    }

    /**
     * Top of the nether band, read from the current server's overworld, or from null when there is
     * no server.
     */
    @Unique
    private static int tectonic$netherBandTopY() {
        return TectonicLayersMod.effectiveNetherLayerMaxY(TectonicLayersMod.getCurrentServer() != null
                ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD)
                : null);
    }

    /**
     * Builds featuresPerStep with FeatureSorter over all possible biomes. The result is cached by
     * generator class plus biome-source identity, and the list holds the same for every chunk of
     * that pair.
     */
    @Unique
    private static List<FeatureSorter.StepFeatureData> tectonic$featuresPerStep(ChunkGenerator nativeGenerator, BiomeSource nativeBiomeSource) {
        // Cache by generator class + identity of the biome source.
        String key = nativeGenerator.getClass().getName() + "|" + System.identityHashCode(nativeBiomeSource);
        return tectonic$featureStepsCache.computeIfAbsent(key, k ->
                FeatureSorter.buildFeaturesPerStep(
                        List.copyOf(nativeBiomeSource.possibleBiomes()),
                        biome -> nativeGenerator.getBiomeGenerationSettings(biome).features(),
                        true));
    }

    /**
     * A noise-based generator reports its own settings' sea level; any other generator gets the
     * layered settings' value passed in.
     */
    @Unique
    private static int tectonic$nativeSeaLevel(ChunkGenerator nativeGenerator, int fallbackSeaLevel) {
        if (nativeGenerator instanceof NoiseBasedChunkGenerator noiseGenerator) {
            return noiseGenerator.generatorSettings().value().seaLevel();
        }
        return fallbackSeaLevel;
    }

    /**
     * End band minimum from the current server's overworld, or from null when there is no server.
     */
    @Unique
    private static int tectonic$endLayerMinY(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> endSettings) {
        return TectonicLayersMod.effectiveEndLayerMinY(TectonicLayersMod.getCurrentServer() != null
                ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD)
                : null);
    }

    /**
     * Nether band minimum, looked up the same way as the end minimum.
     */
    @Unique
    private static int tectonic$netherLayerMinY(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> netherSettings) {
        return TectonicLayersMod.effectiveNetherLayerMinY(TectonicLayersMod.getCurrentServer() != null
                ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD)
                : null);
    }

    /**
     * Native nether floor, taken directly from the nether noise settings.
     */
    @Unique
    private static int tectonic$netherNativeMinY(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> netherSettings) {
        return netherSettings.value().noiseSettings().minY();
    }

    /**
     * Height from the noise settings, kept at least 1 so the native range and the sample heights
     * never collapse to zero or below.
     */
    @Unique
    private static int tectonic$netherNativeHeight(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> netherSettings) {
        return Math.max(1, netherSettings.value().noiseSettings().height());
    }

    /**
     * Fixed native floor used for the end pass's Y mapping.
     */
    @Unique
    private static int tectonic$endNativeMinY(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> endSettings) {
        return 0;
    }

    /**
     * Fixed native height for the end pass; the stacked end range uses the same height.
     */
    @Unique
    private static int tectonic$endNativeHeight(net.minecraft.core.Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> endSettings) {
        return 256;
    }
}
