package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersConfig;
import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.worldgen.LayeredChunkGenerator;
import com.altetia.tectoniclayers.worldgen.LayeredGeneratorBridge;
import com.altetia.tectoniclayers.worldgen.LayeredGeneratorData;
import com.altetia.tectoniclayers.worldgen.YConditional;

import it.unimi.dsi.fastutil.ints.IntArraySet;
import it.unimi.dsi.fastutil.objects.ObjectArraySet;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.CrashReport;
import net.minecraft.ReportedException;
import net.minecraft.SharedConstants;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.FeatureSorter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseChunk;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.RandomSupport;
import net.minecraft.world.level.levelgen.SurfaceRules;
import net.minecraft.world.level.levelgen.VerticalAnchor;
import net.minecraft.world.level.levelgen.WorldGenerationContext;
import net.minecraft.world.level.levelgen.WorldgenRandom;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Injects into the constructor of the chunk generator and replaces the noise
 * router and surface rules used during generation.
 */
@Mixin(NoiseBasedChunkGenerator.class)
public abstract class NoiseChunkGeneratorMixin implements LayeredGeneratorBridge {
        /**
         * Stays null until tectoniclayers$buildLayeredRouter reaches the wrap step. A non-null
         * value tells tectonic$ensureLayeredRouter that no rebuild is needed, and tells
         * endLayeredGeneration to pop the data that beginLayeredGeneration pushed.
         */
        @Unique
        private NoiseRouter tectonic$layeredRouter;
        /**
         * A sequence of band-limited Nether or End surface rules followed by the Overworld rules.
         * It is pushed with the router and picked up by the surfaceRule redirect in buildSurface.
         */
        @Unique
        private SurfaceRules.RuleSource tectonic$layeredSurfaceRules;
        /**
         * Set only when the constructor sees the Overworld settings key. While it is null,
         * tectoniclayers$buildLayeredRouter returns false, so generators for other settings never
         * get a layered router.
         */
        @Unique
        private Holder<NoiseGeneratorSettings> tectonic$originalSettingsHolder;
        /**
         * The Nether default block, default fluid and sea level are copied from the Nether
         * settings only when a Nether layer is configured; otherwise they are null or 0. They go
         * to LayeredGeneratorData.push unchanged.
         */
        @Unique
        private BlockState tectonic$netherDefaultBlock;
        @Unique
        private BlockState tectonic$netherDefaultFluid;
        @Unique
        private int tectonic$netherSeaLevel;
        /**
         * The End default block, taken from the End settings when an End layer exists and null
         * otherwise; it is the last argument of LayeredGeneratorData.push.
         */
        @Unique
        private BlockState tectonic$endDefaultBlock;
        /**
         * Static, so it is shared by every generator instance. compareAndSet from false to true
         * lets exactly one caller, on any thread, write the one-time diagnostic log line.
         */
        @Unique
        private static final AtomicBoolean tectonic$loggedLayeredNoiseChunk = new AtomicBoolean(false);
        /**
         * Guards the single log line for the first native Nether copy; the End pass has its own
         * flag below.
         */
        @Unique
        private static final AtomicBoolean tectonic$loggedNativeNetherPass = new AtomicBoolean(false);
        /**
         * Guards the single log line for the first native End copy.
         */
        @Unique
        private static final AtomicBoolean tectonic$loggedNativeEndPass = new AtomicBoolean(false);
        /**
         * Shared by the Nether and End passes, so the target geometry is logged once in total, for
         * whichever pass runs first.
         */
        @Unique
        private static final AtomicBoolean tectonic$loggedTargetChunkGeometry = new AtomicBoolean(false);

        /**
         * Keyed by the target chunk itself and shared by every generator instance. It is
         * synchronized because the native passes complete inside futures that can run on different
         * threads. An entry keeps the whole native ProtoChunk reachable until the restore step
         * takes it; the keys are weak, so a target chunk dropped before its surface pass releases
         * its entry.
         */
        @Unique
        private static final Map<ChunkAccess, NativeBandCopy> tectonic$netherNativeSurfaceCopies = Collections.synchronizedMap(new WeakHashMap<>());

        /**
         * The End counterpart of the Nether map above, filled by tectonic$fillNativeEndBand and
         * emptied by tectonic$restoreNativeBandsAfterSurface under the same synchronization and
         * weak-key rules.
         */
        @Unique
        private static final Map<ChunkAccess, NativeBandCopy> tectonic$endNativeSurfaceCopies = Collections.synchronizedMap(new WeakHashMap<>());

        /**
         * Holds everything needed to repeat a band copy: the filled native chunk, its inclusive
         * native Y range, and the inclusive destination range. The copy maps each row as dstY =
         * dstMinY + (nativeY - nativeMinY).
         */
        @Unique
        private record NativeBandCopy(ChunkAccess nativeChunk, int nativeMinY, int nativeMaxY, int dstMinY, int dstMaxY) {
        }

        /**
         * Triggered at the end of the NoiseBasedChunkGenerator constructor.
         * Captures the Nether/End biome sources, and for the Overworld builds the
         * layered noise router and surface rules.
         */
        @Inject(method = "<init>(Lnet/minecraft/world/level/biome/BiomeSource;Lnet/minecraft/core/Holder;)V", at = @At("RETURN"))
        private void modifyConstructor(BiomeSource originalBiomeSource,
                        Holder<NoiseGeneratorSettings> originalSettingsHolder, CallbackInfo ci) {

                // Nether and End generators only hand their biome source to TectonicLayersMod and
                // return at once. Their router, rules and settings holder stay untouched, so their
                // own generation is left unchanged.
                if (originalSettingsHolder.is(NoiseGeneratorSettings.NETHER)) {
                        TectonicLayersMod.setNetherBiomeSource(originalBiomeSource);
                        TectonicLayersMod.LOGGER.info("Captured Nether BiomeSource");
                        return;
                }

                if (originalSettingsHolder.is(NoiseGeneratorSettings.END)) {
                        TectonicLayersMod.setEndBiomeSource(originalBiomeSource);
                        TectonicLayersMod.LOGGER.info("Captured End BiomeSource");
                        return;
                }

                // For the Overworld, the holder is kept so a later build can read its router and
                // rules. If the lookup provider is not available yet, the build is put off until
                // tectonic$ensureLayeredRouter runs at the start of generation.
                if (originalSettingsHolder.is(NoiseGeneratorSettings.OVERWORLD)) {
                        TectonicLayersMod.LOGGER.info("Intercepted Overworld NoiseBasedChunkGenerator constructor!");
                        this.tectonic$originalSettingsHolder = originalSettingsHolder;

                        HolderLookup.Provider provider = TectonicLayersMod.getLookupProvider();
                        if (provider != null) {
                                tectoniclayers$buildLayeredRouter(provider);
                        }
                }
        }

        /**
         * Builds the layered router and surface rules from the Overworld, Nether and End settings
         * and the configured above and below stems. It returns true on success. It returns false
         * when the holder is missing, when the Nether or End settings cannot be found, or when a
         * RuntimeException is thrown, and it logs each failure. It can be called again; each call
         * overwrites the fields it sets.
         */
        @Override
        public boolean tectoniclayers$buildLayeredRouter(HolderLookup.Provider provider) {
                if (tectonic$originalSettingsHolder == null) {
                        return false;
                }
                try {
                        HolderLookup.RegistryLookup<NoiseGeneratorSettings> lookup = provider
                                        .lookupOrThrow(Registries.NOISE_SETTINGS);
                        // lookup.get yields an Optional, so a missing registry entry becomes null
                        // here and is reported by the check below instead of throwing.
                        Holder<NoiseGeneratorSettings> netherHolder = lookup.get(NoiseGeneratorSettings.NETHER)
                                        .orElse(null);
                        Holder<NoiseGeneratorSettings> endHolder = lookup.get(NoiseGeneratorSettings.END).orElse(null);

                        if (netherHolder == null || endHolder == null) {
                                TectonicLayersMod.LOGGER.warn(
                                                "Could not find Nether/End noise settings while building layered router");
                                return false;
                        }

                        NoiseGeneratorSettings original = tectonic$originalSettingsHolder.value();
                        NoiseGeneratorSettings nether = netherHolder.value();
                        NoiseGeneratorSettings end = endHolder.value();

                        // The lower band uses End settings only when the below stem is END; any
                        // other value, null included, picks Nether. The upper band uses Nether
                        // only when the above stem is NETHER, and End otherwise.
                        NoiseGeneratorSettings lower = (TectonicLayersMod.configuredBelowStemOrNull() == LevelStem.END)
                                        ? end
                                        : nether;
                        NoiseGeneratorSettings upper = (TectonicLayersMod.configuredAboveStemOrNull() == LevelStem.NETHER)
                                        ? nether
                                        : end;

                        boolean includeNether = TectonicLayersMod.hasNetherLayer();
                        boolean includeEnd = TectonicLayersMod.hasEndLayer();
                        // Defaults are read from the Nether and End settings no matter which band
                        // each dimension sits in, and only when hasNetherLayer or hasEndLayer
                        // reports that dimension as present.
                        tectonic$netherDefaultBlock = includeNether ? nether.defaultBlock() : null;
                        tectonic$netherDefaultFluid = includeNether ? nether.defaultFluid() : null;
                        tectonic$netherSeaLevel = includeNether ? nether.seaLevel() : 0;
                        tectonic$endDefaultBlock = includeEnd ? end.defaultBlock() : null;

                        // Rebuilds the lower router without caching and marker wrappers. A wrapper
                        // is recognised by its simple class name, and its inner function is found
                        // by trying declared methods named wrapped, then function, then input. The
                        // first one found is called reflectively, and its result is mapped with
                        // this same visitor, so wrappers nested further inside are removed too.
                        // Any reflection failure leaves the function as it was.
                        DensityFunction.Visitor stripVisitor = new DensityFunction.Visitor() {
                                @Override
                                public DensityFunction apply(DensityFunction function) {
                                        String className = function.getClass().getSimpleName();

                                        // Matching is by simple class name only, so any density
                                        // function class with one of these names is treated as a
                                        // wrapper, whatever its package.
                                        if (className.equals("Marker") ||
                                                        className.equals("Cache2D") ||
                                                        className.equals("CacheOnce") ||
                                                        className.equals("CacheAllInCell") ||
                                                        className.equals("FlatCache")) {

                                                try {

                                                        Method unwrapMethod = null;
                                                        try {
                                                                unwrapMethod = function.getClass().getDeclaredMethod(
                                                                                "wrapped");
                                                        } catch (Exception e) {
                                                        }
                                                        // Each lookup runs only while no method has been
                                                        // found yet; a missing method throws, and that throw
                                                        // is swallowed so the next name can be tried.
                                                        if (unwrapMethod == null)
                                                                try {
                                                                        unwrapMethod = function.getClass()
                                                                                        .getDeclaredMethod(
                                                                                                        "function");
                                                                } catch (Exception e) {
                                                                }
                                                        if (unwrapMethod == null)
                                                                try {
                                                                        unwrapMethod = function.getClass()
                                                                                        .getDeclaredMethod("input");
                                                                } catch (Exception e) {
                                                                }

                                                        if (unwrapMethod != null) {
                                                                // setAccessible is needed because the accessor may
                                                                // not be visible from this class; if access is
                                                                // refused, the exception falls to the outer catch
                                                                // and the wrapper is kept.
                                                                unwrapMethod.setAccessible(true);
                                                                DensityFunction wrapped = (DensityFunction) unwrapMethod
                                                                                .invoke(function);
                                                                // The unwrapped function is mapped with this visitor
                                                                // again, so a chain such as a cache around a marker
                                                                // around the real function comes out as the bare
                                                                // function.
                                                                return wrapped.mapAll(this);
                                                        }
                                                } catch (Exception e) {

                                                }
                                        }
                                        return function;
                                }
                        };

                        // Only the lower router is stripped. The upper router and the Overworld
                        // router go to YConditional unchanged.
                        NoiseRouter mappedLowerRouter = lower.noiseRouter().mapAll(stripVisitor);

                        // When a band has no configured stem, its slot gets the Overworld router,
                        // so noise in that Y range matches plain Overworld generation. How
                        // YConditional picks a router by Y is decided inside wrapRouter.
                        tectonic$layeredRouter = YConditional.wrapRouter(
                                        original.noiseRouter(),
                                        TectonicLayersMod.configuredAboveStemOrNull() != null
                                                        ? upper.noiseRouter()
                                                        : original.noiseRouter(),
                                        TectonicLayersMod.configuredBelowStemOrNull() != null
                                                        ? mappedLowerRouter
                                                        : original.noiseRouter());

                        ResourceKey<LevelStem> lowerStem = TectonicLayersMod.configuredBelowStemOrNull();
                        ResourceKey<LevelStem> upperStem = TectonicLayersMod.configuredAboveStemOrNull();

                        // A missing stem gives min = Integer.MAX_VALUE and max-exclusive =
                        // Integer.MIN_VALUE, an empty range. The +1 turns the inclusive maximum
                        // from stackedBandMaxYForStem into an exclusive bound; for example, an
                        // inclusive top of -65 becomes -64.
                        int lowerMinY = lowerStem != null
                                        ? TectonicLayersMod.stackedBandMinYForStem(
                                                        lowerStem,
                                                        null)
                                        : Integer.MAX_VALUE;
                        int lowerMaxYExclusive = lowerStem != null
                                        ? TectonicLayersMod.stackedBandMaxYForStem(
                                                        lowerStem,
                                                        null) + 1
                                        : Integer.MIN_VALUE;
                        int upperMinY = upperStem != null
                                        ? TectonicLayersMod.stackedBandMinYForStem(
                                                        upperStem,
                                                        null)
                                        : Integer.MAX_VALUE;
                        int upperMaxYExclusive = upperStem != null
                                        ? TectonicLayersMod.stackedBandMaxYForStem(
                                                        upperStem,
                                                        null) + 1
                                        : Integer.MIN_VALUE;

                        // The outer yBlockCheck holds for y >= min, and the negated inner check
                        // holds for y < maxExclusive, so the lower rules apply only inside [min,
                        // maxExclusive). For example, with a band from -128 to -65 the rules cover
                        // y = -128 through -65 and stop at -64. Without a stem the rule is null.
                        SurfaceRules.RuleSource lowerLayerRules = lowerStem != null
                                        ? SurfaceRules.ifTrue(
                                                        SurfaceRules.yBlockCheck(
                                                                        VerticalAnchor.absolute(lowerMinY),
                                                                        0),
                                                        SurfaceRules.ifTrue(
                                                                        SurfaceRules.not(
                                                                                        SurfaceRules.yBlockCheck(
                                                                                                        VerticalAnchor.absolute(
                                                                                                                        lowerMaxYExclusive),
                                                                                                        0)),
                                                                        lower.surfaceRule()))
                                        : null;
                        // Built the same way as the lower band rule, limited to [upperMinY,
                        // upperMaxYExclusive) and using the rules of the upper settings.
                        SurfaceRules.RuleSource upperLayerRules = upperStem != null
                                        ? SurfaceRules.ifTrue(
                                                        SurfaceRules.yBlockCheck(
                                                                        VerticalAnchor.absolute(upperMinY),
                                                                        0),
                                                        SurfaceRules.ifTrue(
                                                                        SurfaceRules.not(
                                                                                        SurfaceRules.yBlockCheck(
                                                                                                        VerticalAnchor.absolute(
                                                                                                                        upperMaxYExclusive),
                                                                                                        0)),
                                                                        upper.surfaceRule()))
                                        : null;

                        // sequence uses the first rule that produces a block. Inside their ranges,
                        // the upper band wins over the lower band, and both win over the original
                        // Overworld rules. The rule of a band with no stem is null and left out.
                        if (includeNether && includeEnd) {
                                // The three branches build the same sequence. Only when neither a
                                // Nether nor an End layer exists are the Overworld rules used
                                // alone, with no band rules in front.
                                tectonic$layeredSurfaceRules = tectonic$sequenceOfPresent(
                                                upperLayerRules,
                                                lowerLayerRules,
                                                original.surfaceRule());
                        } else if (includeNether) {
                                tectonic$layeredSurfaceRules = tectonic$sequenceOfPresent(
                                                upperLayerRules,
                                                lowerLayerRules,
                                                original.surfaceRule());
                        } else if (includeEnd) {
                                tectonic$layeredSurfaceRules = tectonic$sequenceOfPresent(
                                                upperLayerRules,
                                                lowerLayerRules,
                                                original.surfaceRule());
                        } else {
                                tectonic$layeredSurfaceRules = original.surfaceRule();
                        }

                        TectonicLayersMod.LOGGER.info("Successfully built layered router and surface rules!");
                        return true;
                } catch (RuntimeException e) {
                        TectonicLayersMod.LOGGER.error("Failed to build layered router", e);
                        return false;
                }
        }

        /**
         * Removes null entries before building the sequence. For example, (null, lowerRules,
         * overworldRules) becomes a sequence of lowerRules then overworldRules, and its
         * first-match order is kept.
         */
        @Unique
        private static SurfaceRules.RuleSource tectonic$sequenceOfPresent(SurfaceRules.RuleSource... rules) {
                return SurfaceRules.sequence(Arrays.stream(rules)
                                .filter(rule -> rule != null)
                                .toArray(SurfaceRules.RuleSource[]::new));
        }

        /**
         * Builds the router lazily. While no lookup provider is available, or while a build fails,
         * every generation call tries again, so nothing layered is pushed until a build succeeds.
         */
        private boolean tectonic$ensureLayeredRouter() {
                if (tectonic$layeredRouter != null) {
                        return true;
                }

                HolderLookup.Provider provider = TectonicLayersMod.getLookupProvider();
                if (provider == null) {
                        return false;
                }

                return tectoniclayers$buildLayeredRouter(provider);
        }

        /**
         * Pushes this generator's router, rules and defaults for the generation call that follows;
         * each push is meant to be matched by endLayeredGeneration. Nothing is pushed when no
         * router can be built or this generator is not a LayeredChunkGenerator.
         */
        private void beginLayeredGeneration() {
                if (!tectonic$ensureLayeredRouter()) {
                        return;
                }

                if ((Object) this instanceof LayeredChunkGenerator layered) {
                        // The lower band's native geometry comes from the End settings when the
                        // below stem is END, and from the Nether settings otherwise, the same
                        // choice tectoniclayers$buildLayeredRouter makes.
                        Holder<NoiseGeneratorSettings> lowerSettings = TectonicLayersMod
                                        .configuredBelowStemOrNull() == LevelStem.END ? layered.endSettings()
                                                        : layered.netherSettings();
                        int lowerNativeMinY = tectonic$lowerBandNativeMinY(lowerSettings);
                        int lowerNativeHeight = tectonic$lowerBandNativeHeight(lowerSettings);
                        // The lower band's minimum Y is the threshold minus the native height, so
                        // the band ends just below the threshold. For example, a threshold of 0
                        // and a native height of 128 give -128. With no below stem, all three band
                        // values are passed as null.
                        LayeredGeneratorData.push(
                                        tectonic$layeredRouter,
                                        tectonic$layeredSurfaceRules,
                                        tectonic$netherDefaultBlock,
                                        tectonic$netherDefaultFluid,
                                        tectonic$netherSeaLevel,
                                        TectonicLayersMod.configuredBelowStemOrNull() != null
                                                        ? TectonicLayersConfig.netherLayerThresholdY()
                                                                        - lowerNativeHeight
                                                        : null,
                                        TectonicLayersMod.configuredBelowStemOrNull() != null ? lowerNativeMinY
                                                        : null,
                                        TectonicLayersMod.configuredBelowStemOrNull() != null ? lowerNativeHeight
                                                        : null,
                                        tectonic$endDefaultBlock);
                }
        }

        /**
         * Pops only when a router exists, to mirror a push made in beginLayeredGeneration.
         */
        private void endLayeredGeneration() {
                if (tectonic$layeredRouter != null) {
                        LayeredGeneratorData.pop();
                }
        }

        /**
         * Brackets fillFromNoise with a push and a pop. The RETURN hook runs when the method hands
         * back its future, not when that future completes.
         */
        @Inject(method = "fillFromNoise", at = @At("HEAD"))
        private void onFillFromNoiseHead(CallbackInfoReturnable<?> cir) {
                beginLayeredGeneration();
        }

        @Inject(method = "fillFromNoise", at = @At("RETURN"))
        private void onFillFromNoiseReturn(CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
                endLayeredGeneration();
        }

        /**
         * Replaces the returned future with one that, after the original completes, runs the
         * configured native passes in a fixed order: Nether lower, End lower, Nether upper, End
         * upper. Each pass gets the chunk returned by the one before. cancellable is required so
         * the return value can be replaced.
         */
        @Inject(method = "fillFromNoise", at = @At("RETURN"), cancellable = true)
        private void tectonic$runNativeBandNoisePasses(Blender blender, RandomState randomState,
                        StructureManager structureManager, ChunkAccess chunk,
                        CallbackInfoReturnable<CompletableFuture<ChunkAccess>> cir) {
                if (!((Object) this instanceof LayeredChunkGenerator layered)) {
                        return;
                }

                // The original future is read before setReturnValue replaces it, so the chain
                // starts from the Overworld-layered fill result.
                CompletableFuture<ChunkAccess> original = cir.getReturnValue();
                cir.setReturnValue(original.thenCompose(generated -> {
                        // The chain starts from an already completed future so that every pass,
                        // including the first, can be added with the same thenCompose pattern.
                        CompletableFuture<ChunkAccess> future = CompletableFuture.completedFuture(generated);
                        if (TectonicLayersMod.isNetherLowerBand()) {
                                future = future.thenCompose(generatedChunk -> tectonic$fillNativeNetherBand(
                                                layered,
                                                blender,
                                                randomState,
                                                structureManager,
                                                generatedChunk));
                        }
                        if (TectonicLayersMod.isEndLowerBand()) {
                                future = future.thenCompose(generatedChunk -> tectonic$fillNativeEndBand(
                                                layered,
                                                blender,
                                                randomState,
                                                structureManager,
                                                generatedChunk));
                        }
                        if (TectonicLayersMod.isNetherUpperBand()) {
                                future = future.thenCompose(generatedChunk -> tectonic$fillNativeNetherBand(
                                                layered,
                                                blender,
                                                randomState,
                                                structureManager,
                                                generatedChunk));
                        }
                        if (TectonicLayersMod.isEndUpperBand()) {
                                future = future.thenCompose(generatedChunk -> tectonic$fillNativeEndBand(
                                                layered,
                                                blender,
                                                randomState,
                                                structureManager,
                                                generatedChunk));
                        }
                        return future;
                }));
        }

        /**
         * Brackets buildSurface with a push and a pop, so the surfaceRule redirect sees this
         * generator's layered rules during the surface pass.
         */
        @Inject(method = "buildSurface", at = @At("HEAD"))
        private void onBuildSurfaceHead(CallbackInfo ci) {
                beginLayeredGeneration();
        }

        @Inject(method = "buildSurface", at = @At("RETURN"))
        private void onBuildSurfaceReturn(CallbackInfo ci) {
                endLayeredGeneration();
        }

        /**
         * After the ChunkAccess form of buildSurface, the stored native bands are copied back over
         * the layered surface result. For a lower Nether band, bedrock is then laid from the
         * configured bottom up to the band, using the band minimum from LayeredGeneratorData or
         * from config.
         */
        @Inject(method = "buildSurface(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/core/Registry;Lnet/minecraft/world/level/levelgen/blending/Blender;)V", at = @At("RETURN"))
        private void tectonic$sealNativeNetherBottomAfterSurface(ChunkAccess chunk,
                        WorldGenerationContext context,
                        RandomState randomState,
                        StructureManager structureManager,
                        BiomeManager biomeManager,
                        Registry<Biome> biomeRegistry,
                        Blender blender,
                        CallbackInfo ci) {
                if (!((Object) this instanceof LayeredChunkGenerator)) {
                        return;
                }
                // The restore runs first, so the bedrock fill, which writes only below the band
                // minimum, happens on top of native band rows.
                tectonic$restoreNativeBandsAfterSurface(chunk);
                if (TectonicLayersMod.isNetherLowerBand()) {
                        tectonic$fillBelowNativeNetherBand(chunk, tectonic$netherLayerMinY());
                }
        }

        /**
         * Does the same after the WorldGenRegion form of buildSurface. There the bedrock step goes
         * through tectonic$sealNativeNetherBand, which runs the same fill.
         */
        @Inject(method = "buildSurface(Lnet/minecraft/server/level/WorldGenRegion;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/chunk/ChunkAccess;)V", at = @At("RETURN"))
        private void tectonic$sealNativeNetherAfterSurfaceRegion(WorldGenRegion region,
                        StructureManager structureManager,
                        RandomState randomState,
                        ChunkAccess chunk,
                        CallbackInfo ci) {
                if (!((Object) this instanceof LayeredChunkGenerator)) {
                        return;
                }
                tectonic$restoreNativeBandsAfterSurface(chunk);
                if (TectonicLayersMod.isNetherLowerBand()) {
                        tectonic$sealNativeNetherBand(chunk, tectonic$netherLayerMinY());
                }
        }

        /**
         * Brackets createNoiseChunk with a push and a pop, so the forChunk redirect below can read
         * the layered router.
         */
        @Inject(method = "createNoiseChunk", at = @At("HEAD"))
        private void onCreateNoiseChunkHead(CallbackInfoReturnable<?> cir) {
                beginLayeredGeneration();
        }

        @Inject(method = "createNoiseChunk", at = @At("RETURN"))
        private void onCreateNoiseChunkReturn(CallbackInfoReturnable<?> cir) {
                endLayeredGeneration();
        }

        /**
         * Swaps the NoiseChunk.forChunk call inside createNoiseChunk. When a layered router is
         * current and this is a LayeredChunkGenerator, the NoiseChunk is built from settings whose
         * only change is the noise router; in every other case the original call runs with the
         * original settings.
         */
        @Redirect(method = "createNoiseChunk", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseChunk;forChunk(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/levelgen/DensityFunctions$BeardifierOrMarker;Lnet/minecraft/world/level/levelgen/NoiseGeneratorSettings;Lnet/minecraft/world/level/levelgen/Aquifer$FluidPicker;Lnet/minecraft/world/level/levelgen/blending/Blender;)Lnet/minecraft/world/level/levelgen/NoiseChunk;"))
        private NoiseChunk tectonic$useLayeredNoiseRouterForChunk(
                        ChunkAccess chunk,
                        RandomState randomState,
                        DensityFunctions.BeardifierOrMarker beardifier,
                        NoiseGeneratorSettings settings,
                        Aquifer.FluidPicker fluidPicker,
                        Blender blender) {
                // The router in LayeredGeneratorData comes from beginLayeredGeneration, which runs
                // at the HEAD of createNoiseChunk.
                NoiseRouter layeredRouter = LayeredGeneratorData.CURRENT_ROUTER.get();
                if (layeredRouter == null || !((Object) this instanceof LayeredChunkGenerator)) {

                        return NoiseChunk.forChunk(chunk, randomState, beardifier, settings, fluidPicker, blender);
                }

                if (tectonic$loggedLayeredNoiseChunk.compareAndSet(false, true)) {
                        TectonicLayersMod.LOGGER.info(
                                        "Layered NoiseChunk router active: originalSettingsMinY={} originalSettingsHeight={} layeredRouterClass={}",
                                        settings.noiseSettings().minY(),
                                        settings.noiseSettings().height(),
                                        layeredRouter.getClass().getName());
                }

                // A new settings record with every component copied from the original except the
                // noise router. Its noiseSettings are the original ones, so the NoiseChunk still
                // spans the Overworld's vertical range while its density comes from the layered
                // router.
                NoiseGeneratorSettings layeredSettings = new NoiseGeneratorSettings(
                                settings.noiseSettings(),
                                settings.defaultBlock(),
                                settings.defaultFluid(),
                                layeredRouter,
                                settings.surfaceRule(),
                                settings.spawnTarget(),
                                settings.seaLevel(),
                                settings.disableMobGeneration(),
                                settings.aquifersEnabled(),
                                settings.oreVeinsEnabled(),
                                settings.useLegacyRandomSource());
                return NoiseChunk.forChunk(chunk, randomState, beardifier, layeredSettings, fluidPicker, blender);
        }

        /**
         * Generates the Nether terrain in a separate native-height chunk and copies
         * it into the stacked band of the target chunk.
         */
        @Unique
        private CompletableFuture<ChunkAccess> tectonic$fillNativeNetherBand(LayeredChunkGenerator layered,
                        Blender blender,
                        RandomState randomState,
                        StructureManager structureManager,
                        ChunkAccess targetChunk) {

                // Each missing input (registry access, biome registry, world seed) ends the pass
                // by returning the target chunk as it is. The band then keeps whatever the layered
                // noise and rules produced.
                RegistryAccess registryAccess = TectonicLayersMod.getRegistryAccess();
                if (registryAccess == null) {
                        return CompletableFuture.completedFuture(targetChunk);
                }

                Registry<Biome> biomeRegistry;
                try {
                        biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
                } catch (RuntimeException e) {

                        return CompletableFuture.completedFuture(targetChunk);
                }

                OptionalLong worldSeed = TectonicLayersMod.getWorldSeed();
                if (worldSeed.isEmpty()) {
                        return CompletableFuture.completedFuture(targetChunk);
                }

                // The native range comes from the Nether settings, with an inclusive top of min +
                // height - 1; for example, min 0 and height 128 give 0..127. The destination range
                // comes from TectonicLayersMod using the server's Overworld level, or null when
                // there is no server.
                int nativeNetherMinY = tectonic$netherNativeMinY(layered.netherSettings());
                int nativeNetherHeightBlocks = tectonic$netherNativeHeight(layered.netherSettings());
                int nativeNetherMaxY = nativeNetherMinY + nativeNetherHeightBlocks - 1;
                int dstMinY = TectonicLayersMod.effectiveNetherLayerMinY(
                                TectonicLayersMod.getCurrentServer() != null
                                                ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD)
                                                : null);
                int dstMaxY = TectonicLayersMod.effectiveNetherLayerMaxY(
                                TectonicLayersMod.getCurrentServer() != null
                                                ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD)
                                                : null);

                tectonic$logTargetChunkGeometry("Nether", targetChunk);

                // The scratch chunk has the target's ChunkPos but the native height, so the native
                // generator writes at Nether Y values. It is separate from the target and holds no
                // blending data.
                LevelHeightAccessor nativeNetherHeight = LevelHeightAccessor.create(nativeNetherMinY,
                                nativeNetherHeightBlocks);
                ProtoChunk nativeChunk = new ProtoChunk(
                                targetChunk.getPos(),
                                UpgradeData.EMPTY,
                                nativeNetherHeight,
                                biomeRegistry,
                                null);

                // A fresh generator and RandomState are made for each chunk. The RandomState is
                // seeded from the world seed and the Nether settings, not from the randomState
                // passed into the layered fill.
                NoiseBasedChunkGenerator nativeNetherGenerator = new NoiseBasedChunkGenerator(
                                layered.netherBiomeSource(),
                                layered.netherSettings());
                RandomState netherRandomState = RandomState.create(
                                layered.netherSettings().value(),
                                registryAccess.lookupOrThrow(Registries.NOISE),
                                worldSeed.getAsLong());

                // After the native fill completes, the native surface pass runs, then the band
                // copy, then the entry for the later restore, in that order, so the stored chunk
                // already carries its native surface.
                return nativeNetherGenerator.fillFromNoise(blender, netherRandomState, structureManager, nativeChunk)
                                .thenApply(filledNativeChunk -> {
                                        // Zoomed with the world seed as the native dimension is;
                                        // biomes come from the native biome source and its sampler.
                                        BiomeManager nativeBiomeManager = new BiomeManager(
                                                        (x, y, z) -> layered.netherBiomeSource().getNoiseBiome(x, y, z,
                                                                        netherRandomState.sampler()),
                                                        BiomeManager.obfuscateSeed(worldSeed.getAsLong()));
                                        // The surface pass gets a WorldGenerationContext with the
                                        // native height accessor, so anchors in the Nether rules
                                        // resolve against Nether Y, not stacked Y.
                                        nativeNetherGenerator.buildSurface(
                                                        filledNativeChunk,
                                                        new WorldGenerationContext(
                                                                        nativeNetherGenerator,
                                                                        nativeNetherHeight),
                                                        netherRandomState,
                                                        structureManager,
                                                        nativeBiomeManager,
                                                        biomeRegistry,
                                                        blender);

                                        // The first copy puts native blocks into the target
                                        // straight after its noise fill. The restore step copies
                                        // the same chunk again after the target's own surface
                                        // pass.
                                        tectonic$copyNativeNetherBand(
                                                        filledNativeChunk,
                                                        targetChunk,
                                                        nativeNetherMinY,
                                                        nativeNetherMaxY,
                                                        dstMinY,
                                                        dstMaxY);

                                        // Stores the native chunk under the target chunk so the
                                        // buildSurface RETURN hooks can copy the band again after
                                        // the layered surface rules have run over the target. A
                                        // later fill for the same chunk replaces the earlier entry.
                                        tectonic$netherNativeSurfaceCopies.put(targetChunk,
                                                        new NativeBandCopy(
                                                                        filledNativeChunk,
                                                                        nativeNetherMinY,
                                                                        nativeNetherMaxY,
                                                                        dstMinY,
                                                                        dstMaxY));

                                        if (tectonic$loggedNativeNetherPass.compareAndSet(false, true)) {
                                                TectonicLayersMod.LOGGER.info(
                                                                "Native Nether noise pass copied into stacked band: nativeMinY={} nativeHeight={} dstMinY={} dstMaxY={} seed={} routerClass={}",
                                                                nativeNetherMinY,
                                                                nativeNetherHeightBlocks,
                                                                dstMinY,
                                                                dstMaxY,
                                                                worldSeed.getAsLong(),
                                                                netherRandomState.router().getClass().getName());
                                        }

                                        // Returning the target chunk, not the native one, keeps
                                        // later passes in the chain and the final future working
                                        // on the stacked chunk.
                                        return targetChunk;
                                });
        }

        @Unique
        private CompletableFuture<ChunkAccess> tectonic$fillNativeEndBand(LayeredChunkGenerator layered,
                        Blender blender,
                        RandomState randomState,
                        StructureManager structureManager,
                        ChunkAccess targetChunk) {
                RegistryAccess registryAccess = TectonicLayersMod.getRegistryAccess();
                if (registryAccess == null) {
                        return CompletableFuture.completedFuture(targetChunk);
                }

                Registry<Biome> biomeRegistry;
                try {
                        biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
                } catch (RuntimeException e) {
                        return CompletableFuture.completedFuture(targetChunk);
                }

                OptionalLong worldSeed = TectonicLayersMod.getWorldSeed();
                if (worldSeed.isEmpty()) {
                        return CompletableFuture.completedFuture(targetChunk);
                }

                // The End native range is fixed at 0..255 whatever the settings say. The
                // destination starts at the effective End layer minimum and spans the same 256
                // rows; for example, a minimum of 320 gives 320..575.
                int nativeEndMinY = tectonic$endNativeMinY(layered.endSettings());
                int nativeEndHeightBlocks = tectonic$endNativeHeight(layered.endSettings());
                int nativeEndMaxY = nativeEndMinY + nativeEndHeightBlocks - 1;
                int dstMinY = tectonic$endLayerMinY(layered.endSettings());
                int dstMaxY = dstMinY + nativeEndHeightBlocks - 1;

                tectonic$logTargetChunkGeometry("End", targetChunk);

                // Like the Nether pass, the scratch chunk shares the target's position but has the
                // End's native height.
                LevelHeightAccessor nativeEndHeight = LevelHeightAccessor.create(nativeEndMinY, nativeEndHeightBlocks);
                ProtoChunk nativeChunk = new ProtoChunk(
                                targetChunk.getPos(),
                                UpgradeData.EMPTY,
                                nativeEndHeight,
                                biomeRegistry,
                                null);

                NoiseBasedChunkGenerator nativeEndGenerator = new NoiseBasedChunkGenerator(
                                layered.endBiomeSource(),
                                layered.endSettings());
                RandomState endRandomState = RandomState.create(
                                layered.endSettings().value(),
                                registryAccess.lookupOrThrow(Registries.NOISE),
                                worldSeed.getAsLong());

                // The steps match the Nether pass: native fill, native surface with a
                // native-seeded BiomeManager, copy into the target, then storing the entry for the
                // restore after the surface pass.
                return nativeEndGenerator.fillFromNoise(blender, endRandomState, structureManager, nativeChunk)
                                .thenApply(filledNativeChunk -> {
                                        BiomeManager nativeBiomeManager = new BiomeManager(
                                                        (x, y, z) -> layered.endBiomeSource().getNoiseBiome(x, y, z,
                                                                        endRandomState.sampler()),
                                                        BiomeManager.obfuscateSeed(worldSeed.getAsLong()));
                                        nativeEndGenerator.buildSurface(
                                                        filledNativeChunk,
                                                        new WorldGenerationContext(nativeEndGenerator, nativeEndHeight),
                                                        endRandomState,
                                                        structureManager,
                                                        nativeBiomeManager,
                                                        biomeRegistry,
                                                        blender);

                                        // Unlike the Nether copy, the End copy adds no bedrock
                                        // fill and no transition blending at the band edges.
                                        tectonic$copyNativeEndBand(
                                                        filledNativeChunk,
                                                        targetChunk,
                                                        nativeEndMinY,
                                                        nativeEndMaxY,
                                                        dstMinY,
                                                        dstMaxY);

                                        tectonic$endNativeSurfaceCopies.put(targetChunk,
                                                        new NativeBandCopy(
                                                                        filledNativeChunk,
                                                                        nativeEndMinY,
                                                                        nativeEndMaxY,
                                                                        dstMinY,
                                                                        dstMaxY));

                                        if (tectonic$loggedNativeEndPass.compareAndSet(false, true)) {
                                                TectonicLayersMod.LOGGER.info(
                                                                "Native End noise pass copied into stacked band: nativeMinY={} nativeHeight={} dstMinY={} dstMaxY={} seed={} routerClass={}",
                                                                nativeEndMinY,
                                                                nativeEndHeightBlocks,
                                                                dstMinY,
                                                                dstMaxY,
                                                                worldSeed.getAsLong(),
                                                                endRandomState.router().getClass().getName());
                                        }

                                        return targetChunk;
                                });
        }

        /**
         * Copies the native bands back over the target chunk after its own surface pass, which may
         * have written into the band rows. This way the band ends up exactly as the native
         * generator produced it. Each stored entry is removed as it is used, so a second call for
         * the same chunk copies nothing. Entries are removed here, or dropped with their chunk.
         */
        @Unique
        private static void tectonic$restoreNativeBandsAfterSurface(ChunkAccess targetChunk) {
                // remove both returns and deletes the entry, so the restore happens at most once
                // for each stored fill, and a target with no pending native pass is left alone.
                NativeBandCopy netherCopy = tectonic$netherNativeSurfaceCopies.remove(targetChunk);
                if (netherCopy != null) {
                        tectonic$copyNativeNetherBand(
                                        netherCopy.nativeChunk(),
                                        targetChunk,
                                        netherCopy.nativeMinY(),
                                        netherCopy.nativeMaxY(),
                                        netherCopy.dstMinY(),
                                        netherCopy.dstMaxY());
                }
                NativeBandCopy endCopy = tectonic$endNativeSurfaceCopies.remove(targetChunk);
                if (endCopy != null) {
                        tectonic$copyNativeEndBand(
                                        endCopy.nativeChunk(),
                                        targetChunk,
                                        endCopy.nativeMinY(),
                                        endCopy.nativeMaxY(),
                                        endCopy.dstMinY(),
                                        endCopy.dstMaxY());
                }
        }

        /**
         * Logs the target chunk's vertical layout once, before the first native pass of any kind.
         * height >> 4 counts 16-block sections; for example, minY -64 and maxYExclusive 320 give
         * height 384 and 24 sections.
         */
        @Unique
        private static void tectonic$logTargetChunkGeometry(String label, ChunkAccess targetChunk) {
                if (!tectonic$loggedTargetChunkGeometry.compareAndSet(false, true)) {
                        return;
                }

                int minY = targetChunk.getMinBuildHeight();
                int maxYExclusive = targetChunk.getMaxBuildHeight();
                int height = maxYExclusive - minY;
                int sectionCount = height >> 4;

                TectonicLayersMod.LOGGER.info(
                                "Target chunk geometry before native {} pass: chunkPos={} minY={} maxYExclusive={} height={} sectionCount={}",
                                label,
                                targetChunk.getPos(),
                                minY,
                                maxYExclusive,
                                height,
                                sectionCount);
        }

        /**
         * Places the native dimension's biome features into the stacked band through a wrapper
         * world that shows native Y coordinates. Biomes present in the surrounding 3x3 chunks are
         * limited to those the native source can produce. For each decoration step, their features
         * are merged by global index and placed in sorted order, each with a seed derived from the
         * decoration seed, the feature index and the step.
         */
        @Unique
        private static void tectonic$applyNativeFeatureDecoration(WorldGenRegion worldGenRegion,
                        ChunkAccess targetChunk,
                        ChunkGenerator nativeGenerator,
                        BiomeSource nativeBiomeSource,
                        RandomState nativeRandomState,
                        int nativeMinY,
                        int nativeHeight,
                        int stackedMinY,
                        int stackedMaxY,
                        int nativeSeaLevel) {
                ShiftedDecorationWorldGenLevel shiftedWorld = new ShiftedDecorationWorldGenLevel(
                                worldGenRegion,
                                nativeBiomeSource,
                                nativeRandomState,
                                nativeMinY,
                                nativeHeight,
                                stackedMinY,
                                stackedMaxY,
                                nativeSeaLevel);
                ChunkPos chunkPos = targetChunk.getPos();
                // Chunks that SharedConstants marks as debug void terrain are left without
                // decoration.
                if (SharedConstants.debugVoidTerrain(chunkPos)) {
                        return;
                }

                // The origin is taken at the wrapper's minimum section, which comes from the
                // native minimum Y, so blockPos is a native coordinate that the wrapper later
                // shifts.
                SectionPos sectionPos = SectionPos.of(chunkPos, shiftedWorld.getMinSection());
                BlockPos blockPos = sectionPos.origin();
                // setDecorationSeed reseeds the random from the world seed and the origin's X and
                // Z, so the unique starting seed does not affect the seeds used for placement.
                WorldgenRandom worldgenRandom = new WorldgenRandom(new XoroshiroRandomSource(RandomSupport.generateUniqueSeed()));
                long decorationSeed = worldgenRandom.setDecorationSeed(
                                shiftedWorld.getSeed(),
                                blockPos.getX(),
                                blockPos.getZ());
                // Reads the biomes stored in every section of the nine chunks around the centre,
                // then keeps only those the native biome source can produce, so Overworld biomes
                // in the target region add no features.
                Set<Holder<Biome>> nearbyBiomes = new ObjectArraySet<>();
                ChunkPos.rangeClosed(sectionPos.chunk(), 1).forEach(pos -> {
                        ChunkAccess access = shiftedWorld.getChunk(pos.x, pos.z);
                        for (LevelChunkSection section : access.getSections()) {
                                section.getBiomes().getAll(nearbyBiomes::add);
                        }
                });
                nearbyBiomes.retainAll(nativeBiomeSource.possibleBiomes());

                // The sorter orders features across all biomes the native source can produce. Its
                // index mapping gives each feature a global position per step, which is used to
                // merge and order features from several biomes.
                List<FeatureSorter.StepFeatureData> featuresPerStep = FeatureSorter.buildFeaturesPerStep(
                                List.copyOf(nativeBiomeSource.possibleBiomes()),
                                holder -> nativeGenerator.getBiomeGenerationSettings(holder).features(),
                                true);
                try {
                        Registry<PlacedFeature> placedFeatureRegistry = shiftedWorld.registryAccess()
                                        .registryOrThrow(Registries.PLACED_FEATURE);
                        // Steps beyond the sorter's list are skipped. A biome whose own list has
                        // fewer steps adds nothing for the missing steps.
                        int maxStep = Math.max(GenerationStep.Decoration.values().length, featuresPerStep.size());
                        for (int step = 0; step < maxStep; step++) {
                                if (step >= featuresPerStep.size()) {
                                        continue;
                                }
                                // The set removes duplicates, so a feature shared by several
                                // nearby biomes is placed once per step.
                                IntArraySet indices = new IntArraySet();
                                for (Holder<Biome> biome : nearbyBiomes) {
                                        List<HolderSet<PlacedFeature>> featureSteps = nativeGenerator
                                                        .getBiomeGenerationSettings(biome)
                                                        .features();
                                        if (step >= featureSteps.size()) {
                                                continue;
                                        }
                                        FeatureSorter.StepFeatureData stepData = featuresPerStep.get(step);
                                        featureSteps.get(step)
                                                        .stream()
                                                        .map(Holder::value)
                                                        .forEach(feature -> indices.add(stepData.indexMapping()
                                                                        .applyAsInt(feature)));
                                }

                                // Sorting puts features in the sorter's global order whatever
                                // order the biome set is iterated in, which keeps placement
                                // repeatable.
                                int[] sorted = indices.toIntArray();
                                Arrays.sort(sorted);
                                FeatureSorter.StepFeatureData stepData = featuresPerStep.get(step);
                                for (int featureIndex : sorted) {
                                        PlacedFeature placedFeature = stepData.features().get(featureIndex);
                                        Supplier<String> description = () -> placedFeatureRegistry
                                                        .getResourceKey(placedFeature)
                                                        .map(Object::toString)
                                                        .orElseGet(placedFeature::toString);
                                        // Reseeds the random for each feature from the decoration
                                        // seed, its index and its step, so each feature's
                                        // randomness is independent of which other features ran
                                        // before it.
                                        worldgenRandom.setFeatureSeed(decorationSeed, featureIndex, step);

                                        try {
                                                // The description supplier is handed to the world
                                                // before placement, so a crash report or other
                                                // output during placement can name the feature by
                                                // its registry key, or by toString when it has no
                                                // key.
                                                shiftedWorld.setCurrentlyGenerating(description);
                                                placedFeature.placeWithBiomeCheck(
                                                                shiftedWorld,
                                                                nativeGenerator,
                                                                worldgenRandom,
                                                                blockPos);
                                        } catch (Exception featureError) {
                                                CrashReport crashReport = CrashReport.forThrowable(featureError,
                                                                "Feature placement");
                                                crashReport.addCategory("Feature")
                                                                .setDetail("Description", description::get);
                                                throw new ReportedException(crashReport);
                                        }
                                }
                        }
                        // Clears the current-generation description once every step has run.
                        shiftedWorld.setCurrentlyGenerating(null);
                } catch (Exception decorationError) {
                        CrashReport crashReport = CrashReport.forThrowable(decorationError, "Biome decoration");
                        crashReport.addCategory("Generation")
                                        .setDetail("CenterX", chunkPos.x)
                                        .setDetail("CenterZ", chunkPos.z)
                                        .setDetail("Decoration Seed", decorationSeed);
                        throw new ReportedException(crashReport);
                }
        }

        @Unique
        private static void tectonic$copyNativeNetherBand(ChunkAccess nativeChunk,
                        ChunkAccess targetChunk,
                        int nativeNetherMinY,
                        int nativeNetherMaxY,
                        int dstMinY,
                        int dstMaxY) {
                // An empty destination range (min above max) copies nothing and skips the sealing
                // and blending below.
                if (dstMinY > dstMaxY) {
                        return;
                }

                BlockPos.MutableBlockPos src = new BlockPos.MutableBlockPos();
                BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
                int minX = targetChunk.getPos().getMinBlockX();
                int minZ = targetChunk.getPos().getMinBlockZ();

                // Copies every column of the chunk across the whole native range, moving each row
                // by the same offset. For example, native 0..127 with dstMinY -128 sends native 0
                // to -128 and native 127 to -1.
                for (int x = 0; x < 16; x++) {
                        int worldX = minX + x;
                        for (int z = 0; z < 16; z++) {
                                int worldZ = minZ + z;
                                for (int nativeY = nativeNetherMinY; nativeY <= nativeNetherMaxY; nativeY++) {
                                        int y = dstMinY + (nativeY - nativeNetherMinY);
                                        src.set(worldX, nativeY, worldZ);
                                        dst.set(worldX, y, worldZ);
                                        // Native bedrock is replaced with netherrack unless it
                                        // lands on the target chunk's very bottom or top row.
                                        BlockState state = tectonic$sanitizeNativeBoundaryState(
                                                        nativeChunk.getBlockState(src),
                                                        targetChunk,
                                                        y,
                                                        Blocks.NETHERRACK.defaultBlockState());
                                        targetChunk.setBlockState(dst, state, false);
                                }
                        }
                }

                // For a lower Nether band, bedrock is laid below the band and, when a cave
                // connection between Overworld and Nether is enabled, the band's top rows are
                // reworked. Because the restore step calls this copy too, both steps run again
                // after the surface pass.
                if (TectonicLayersMod.isNetherLowerBand()) {
                        tectonic$sealNativeNetherBand(targetChunk, dstMinY);
                        if (TectonicLayersMod.useCaveConnectionBetween(
                                        LevelStem.OVERWORLD,
                                        LevelStem.NETHER)) {
                                tectonic$blendNativeNetherTopTransition(targetChunk, dstMaxY);
                        }
                }
        }

        @Unique
        private static void tectonic$copyNativeEndBand(ChunkAccess nativeChunk,
                        ChunkAccess targetChunk,
                        int nativeEndMinY,
                        int nativeEndMaxY,
                        int dstMinY,
                        int dstMaxY) {
                // Follows the Nether copy row for row, using end stone to replace bedrock away
                // from the world edges and adding no post-processing.
                if (dstMinY > dstMaxY) {
                        return;
                }

                BlockPos.MutableBlockPos src = new BlockPos.MutableBlockPos();
                BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
                int minX = targetChunk.getPos().getMinBlockX();
                int minZ = targetChunk.getPos().getMinBlockZ();

                for (int x = 0; x < 16; x++) {
                        int worldX = minX + x;
                        for (int z = 0; z < 16; z++) {
                                int worldZ = minZ + z;
                                for (int nativeY = nativeEndMinY; nativeY <= nativeEndMaxY; nativeY++) {
                                        int y = dstMinY + (nativeY - nativeEndMinY);
                                        src.set(worldX, nativeY, worldZ);
                                        dst.set(worldX, y, worldZ);
                                        BlockState state = tectonic$sanitizeNativeBoundaryState(
                                                        nativeChunk.getBlockState(src),
                                                        targetChunk,
                                                        y,
                                                        Blocks.END_STONE.defaultBlockState());
                                        targetChunk.setBlockState(dst, state, false);
                                }
                        }
                }
        }

        /**
         * Returns the state unchanged unless it is bedrock. Bedrock is kept only on the target
         * chunk's lowest row or its top row, maxBuildHeight - 1; for example, with range -64..319
         * it survives only at -64 or 319. Everywhere else the replacement state is returned.
         */
        @Unique
        private static BlockState tectonic$sanitizeNativeBoundaryState(
                        BlockState state,
                        ChunkAccess targetChunk,
                        int dstY,
                        BlockState replacementState) {
                if (!state.is(Blocks.BEDROCK)) {
                        return state;
                }

                int worldMinY = targetChunk.getMinBuildHeight();
                int worldTopY = targetChunk.getMaxBuildHeight() - 1;
                if (dstY == worldMinY || dstY == worldTopY) {
                        return state;
                }

                return replacementState;
        }

        @Unique
        private static void tectonic$sealNativeNetherBand(ChunkAccess targetChunk, int dstMinY) {
                tectonic$fillBelowNativeNetherBand(targetChunk, dstMinY);
        }

        /**
         * Fills each column with bedrock from the configured tectonic minimum Y up to, but not
         * including, dstMinY. For example, a bottom of -192 and a band minimum of -128 give 64
         * rows. Nothing is written when the bottom is at or above the band minimum.
         */
        @Unique
        private static void tectonic$fillBelowNativeNetherBand(ChunkAccess targetChunk, int dstMinY) {
                int bottomY = TectonicLayersConfig.tectonicMinY();
                if (bottomY >= dstMinY) {
                        return;
                }

                BlockState bedrock = Blocks.BEDROCK.defaultBlockState();
                BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
                int minX = targetChunk.getPos().getMinBlockX();
                int minZ = targetChunk.getPos().getMinBlockZ();

                for (int x = 0; x < 16; x++) {
                        int worldX = minX + x;
                        for (int z = 0; z < 16; z++) {
                                int worldZ = minZ + z;
                                for (int y = bottomY; y < dstMinY; y++) {
                                        dst.set(worldX, y, worldZ);
                                        targetChunk.setBlockState(dst, bedrock, false);
                                }
                        }
                }
        }

        /**
         * Reworks the top rows of the Nether band, at least one row and never below the chunk's
         * build floor. For example, a band of 16 with dstMaxY -1 covers -16..-1. In each block,
         * portal and obsidian are left alone; noise-chosen spots become air; air and bedrock are
         * filled with a chosen Nether block; and some netherrack turns to basalt.
         */
        @Unique
        private static void tectonic$blendNativeNetherTopTransition(ChunkAccess targetChunk, int dstMaxY) {
                int band = Math.max(1, TectonicLayersConfig.netherTerrainTransitionBand());
                int bandBottom = Math.max(targetChunk.getMinBuildHeight(), dstMaxY - band + 1);
                BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
                int minX = targetChunk.getPos().getMinBlockX();
                int minZ = targetChunk.getPos().getMinBlockZ();

                for (int x = 0; x < 16; x++) {
                        int worldX = minX + x;
                        // Noise inputs are the block coordinates times fixed factors, so results
                        // depend only on position and repeat exactly whenever the same chunk is
                        // processed again.
                        double xNoise = worldX * 0.075D;
                        for (int z = 0; z < 16; z++) {
                                int worldZ = minZ + z;
                                double zNoise = worldZ * 0.075D;
                                for (int y = bandBottom; y <= dstMaxY; y++) {
                                        double yNoise = y * 0.12D;
                                        dst.set(worldX, y, worldZ);
                                        BlockState current = targetChunk.getBlockState(dst);
                                        // Portal blocks and obsidian are skipped before any other
                                        // change, so the carve and fill steps never touch them.
                                        if (current.is(Blocks.NETHER_PORTAL) || current.is(Blocks.OBSIDIAN)) {
                                                continue;
                                        }

                                        // Carving is checked before filling, so a spot chosen for
                                        // air becomes air even if it held bedrock or stone.
                                        if (tectonic$shouldCarveTransitionAir(worldX, y, worldZ, dstMaxY)) {
                                                targetChunk.setBlockState(dst, Blocks.AIR.defaultBlockState(), false);
                                                continue;
                                        }

                                        // Only gaps and leftover bedrock are filled. Other solid
                                        // blocks keep the native result, except for the
                                        // netherrack-to-basalt step below.
                                        if (current.isAir() || current.is(Blocks.BEDROCK)) {
                                                targetChunk.setBlockState(
                                                                dst,
                                                                tectonic$pickTransitionFillState(worldX, y, worldZ, dstMaxY),
                                                                false);
                                                continue;
                                        }

                                        // Smooth noise lies in [0, 0.9999], so the 0.72 cut-off
                                        // turns roughly the top part of that range into basalt
                                        // patches.
                                        if (current.is(Blocks.NETHERRACK)
                                                        && tectonic$sampleSmoothNoise3D(xNoise, yNoise, zNoise) > 0.72D) {
                                                targetChunk.setBlockState(dst, Blocks.BASALT.defaultBlockState(), false);
                                        }
                                }
                        }
                }
        }

        /**
         * The inclusive top of the Nether layer, resolved against the server's Overworld level, or
         * against null when no server is set.
         */
        @Unique
        private static int tectonic$netherBandTopY() {
                return TectonicLayersMod.effectiveNetherLayerMaxY(
                                TectonicLayersMod.getCurrentServer() != null
                                                ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD)
                                                : null);
        }

        /**
         * The End layer minimum comes from effectiveEndLayerMinY with the server's Overworld
         * level, or null when no server is set; the settings argument is not read.
         */
        @Unique
        private static int tectonic$endLayerMinY(Holder<NoiseGeneratorSettings> endSettings) {
                return TectonicLayersMod.effectiveEndLayerMinY(
                                TectonicLayersMod.getCurrentServer() != null
                                                ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD)
                                                : null);
        }

        /**
         * Uses the band minimum stored in LayeredGeneratorData when it holds one, and falls back
         * to the configured tectonic minimum Y when it holds null.
         */
        @Unique
        private static int tectonic$netherLayerMinY() {
                Integer runtimeLayerMinY = LayeredGeneratorData.CURRENT_NETHER_LAYER_MIN_Y.get();
                return runtimeLayerMinY != null
                                ? runtimeLayerMinY
                                : TectonicLayersConfig.tectonicMinY();
        }

        @Unique
        private static int tectonic$netherLayerMinY(Holder<NoiseGeneratorSettings> netherSettings) {
                return TectonicLayersMod.effectiveNetherLayerMinY(
                                TectonicLayersMod.getCurrentServer() != null
                                                ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD)
                                                : null);
        }

        /**
         * The band minimum is the threshold minus the native height, the same formula
         * beginLayeredGeneration pushes for the lower band.
         */
        @Unique
        private static int tectonic$netherLayerMinY(NoiseGeneratorSettings netherSettings) {
                return TectonicLayersConfig.netherLayerThresholdY() - tectonic$netherNativeHeight(netherSettings);
        }

        @Unique
        private static int tectonic$netherNativeMinY(Holder<NoiseGeneratorSettings> netherSettings) {
                return netherSettings.value().noiseSettings().minY();
        }

        @Unique
        private static int tectonic$netherNativeMinY(NoiseGeneratorSettings netherSettings) {
                return netherSettings.noiseSettings().minY();
        }

        /**
         * Heights are clamped to at least 1, so min + height - 1 is never below min and a copy
         * covers at least one row.
         */
        @Unique
        private static int tectonic$netherNativeHeight(Holder<NoiseGeneratorSettings> netherSettings) {
                return Math.max(1, netherSettings.value().noiseSettings().height());
        }

        @Unique
        private static int tectonic$netherNativeHeight(NoiseGeneratorSettings netherSettings) {
                return Math.max(1, netherSettings.noiseSettings().height());
        }

        /**
         * The End native band is fixed at 0..255 in both helpers below, whatever the settings say.
         */
        @Unique
        private static int tectonic$endNativeMinY(Holder<NoiseGeneratorSettings> endSettings) {
                return 0;
        }

        @Unique
        private static int tectonic$endNativeHeight(Holder<NoiseGeneratorSettings> endSettings) {
                return 256;
        }

        /**
         * The lower band sits directly under the Nether threshold and is as tall as the lower
         * settings' native height.
         */
        @Unique
        private static int tectonic$lowerBandMinY(NoiseGeneratorSettings lowerSettings) {
                return TectonicLayersConfig.netherLayerThresholdY() - tectonic$lowerBandNativeHeight(lowerSettings);
        }

        @Unique
        private static int tectonic$lowerBandNativeMinY(Holder<NoiseGeneratorSettings> settings) {
                return settings.value().noiseSettings().minY();
        }

        @Unique
        private static int tectonic$lowerBandNativeHeight(Holder<NoiseGeneratorSettings> settings) {
                return Math.max(1, settings.value().noiseSettings().height());
        }

        @Unique
        private static int tectonic$lowerBandNativeHeight(NoiseGeneratorSettings settings) {
                return Math.max(1, settings.noiseSettings().height());
        }

        /**
         * Decides whether a transition-band block becomes air. depth runs from 0 at the top to 1
         * at bandBottom; Y outside the band is clamped to its edge. ceilingRelief lies between 4
         * and just under 19. Within 35% of that relief from the top, only rare spots open. Lower
         * down, the cavern threshold falls from 0.66 to 0.50 with depth, plus 0.12 when still
         * inside the relief.
         */
        @Unique
        private static boolean tectonic$shouldCarveTransitionAir(int x, int y, int z, int dstMaxY) {
                int bandTop = dstMaxY;
                int band = TectonicLayersConfig.netherTerrainTransitionBand();
                int bandBottom = dstMaxY - band;
                int clampedY = Mth.clamp(y, bandBottom, bandTop);
                int fromTop = bandTop - clampedY;
                // For example, with band 20 and y ten rows below the top, depth is 0.5, so the
                // threshold is 0.58, or 0.70 if fromTop is below ceilingRelief.
                double depth = (double) (bandTop - clampedY) / Math.max(1, band);
                double ceilingRelief = 4.0D
                                + tectonic$sampleSmoothNoise2D(x * 0.052D, z * 0.052D) * 10.0D
                                + tectonic$sampleSmoothNoise2D(x * 0.110D + 19.0D, z * 0.110D - 31.0D) * 5.0D;
                double tunnel = tectonic$sampleSmoothNoise3D(x * 0.052D, y * 0.070D, z * 0.052D);
                double broadTunnel = tectonic$sampleSmoothNoise3D(x * 0.023D + 7.0D, y * 0.038D, z * 0.023D - 13.0D);
                double shaft = tectonic$sampleSmoothNoise2D(x * 0.030D - 29.0D, z * 0.030D + 41.0D);

                // Near the ceiling both the shaft and the tunnel noise must be high, so the top
                // surface stays mostly solid.
                if (fromTop < ceilingRelief * 0.35D) {
                        return shaft > 0.92D && tunnel > 0.60D;
                }

                double ceilingPenalty = fromTop < ceilingRelief ? 0.12D : 0.0D;
                double threshold = 0.66D - depth * 0.16D + ceilingPenalty;
                // The weights add up to 1, so the blend stays in the same [0, 0.9999] range as its
                // inputs and can be compared with the threshold directly.
                boolean cavern = (tunnel * 0.58D + broadTunnel * 0.42D) > threshold;
                // Connectors open vertical shafts up to 12 rows below the relief depth, where the
                // shaft noise is high and the broad tunnel noise is moderate.
                boolean connector = shaft > 0.80D && broadTunnel > 0.43D && fromTop < ceilingRelief + 12.0D;
                return cavern || connector;
        }

        /**
         * Picks a fill block by depth: the top 22% of the band favours netherrack with some
         * blackstone and basalt, the next layer down to 45% adds rare glowstone, and lower rows
         * are mostly netherrack. For example, a roll of 0.80 gives blackstone at depth 0.1 but
         * netherrack at depth 0.3, because 0.80 is below 0.83.
         */
        @Unique
        private static BlockState tectonic$pickTransitionFillState(int x, int y, int z, int dstMaxY) {
                int band = TectonicLayersConfig.netherTerrainTransitionBand();
                int bandBottom = dstMaxY - band;
                double depth = (double) (dstMaxY - Mth.clamp(y, bandBottom, dstMaxY)) / Math.max(1, band);
                double matRoll = tectonic$sampleSmoothNoise3D(x * 0.110D + 17.0D, y * 0.130D + 23.0D, z * 0.110D + 31.0D);

                if (depth < 0.22D) {
                        if (matRoll > 0.94D) {
                                return Blocks.BASALT.defaultBlockState();
                        }
                        if (matRoll > 0.78D) {
                                return Blocks.BLACKSTONE.defaultBlockState();
                        }
                        return Blocks.NETHERRACK.defaultBlockState();
                }

                if (depth < 0.45D) {
                        if (matRoll > 0.968D) {
                                return Blocks.GLOWSTONE.defaultBlockState();
                        }
                        if (matRoll > 0.83D) {
                                return Blocks.BASALT.defaultBlockState();
                        }
                        return Blocks.NETHERRACK.defaultBlockState();
                }

                if (matRoll > 0.90D) {
                        return Blocks.BASALT.defaultBlockState();
                }
                if (matRoll < 0.05D) {
                        return Blocks.BLACKSTONE.defaultBlockState();
                }
                return Blocks.NETHERRACK.defaultBlockState();
        }

        /**
         * Hashes integer coordinates into a value in [0, 0.9999] in steps of 0.0001. Y and Z are
         * scaled by 31 and 17 before being xored in, and long overflow wraps as Java defines.
         * floorMod keeps the remainder non-negative even when the hash is negative.
         */
        @Unique
        private static double tectonic$sampleStableNoise3D(int x, int y, int z) {
                long h = 1469598103934665603L;
                h ^= x;
                h *= 1099511628211L;
                h ^= (long) y * 31L;
                h *= 1099511628211L;
                h ^= (long) z * 17L;
                h *= 1099511628211L;
                return Math.floorMod(h, 10000L) / 10000.0D;
        }

        /**
         * Value noise in 2D: the hashes at the four surrounding lattice points, at y = 0, are
         * blended bilinearly with smoothstep weights. For example, x = 2.25 uses lattice 2 and 3
         * with weight smoothStep(0.25) = 0.15625.
         */
        @Unique
        private static double tectonic$sampleSmoothNoise2D(double x, double z) {
                int x0 = Mth.floor(x);
                int z0 = Mth.floor(z);
                double fx = tectonic$smoothStep(x - x0);
                double fz = tectonic$smoothStep(z - z0);

                double a = tectonic$sampleStableNoise3D(x0, 0, z0);
                double b = tectonic$sampleStableNoise3D(x0 + 1, 0, z0);
                double c = tectonic$sampleStableNoise3D(x0, 0, z0 + 1);
                double d = tectonic$sampleStableNoise3D(x0 + 1, 0, z0 + 1);

                double ab = Mth.lerp(fx, a, b);
                double cd = Mth.lerp(fx, c, d);
                return Mth.lerp(fz, ab, cd);
        }

        /**
         * The 3D form of the same value noise. It blends eight corner hashes along X, then Y, then
         * Z, and the result stays within the hash range.
         */
        @Unique
        private static double tectonic$sampleSmoothNoise3D(double x, double y, double z) {
                int x0 = Mth.floor(x);
                int y0 = Mth.floor(y);
                int z0 = Mth.floor(z);
                double fx = tectonic$smoothStep(x - x0);
                double fy = tectonic$smoothStep(y - y0);
                double fz = tectonic$smoothStep(z - z0);

                double c000 = tectonic$sampleStableNoise3D(x0, y0, z0);
                double c100 = tectonic$sampleStableNoise3D(x0 + 1, y0, z0);
                double c010 = tectonic$sampleStableNoise3D(x0, y0 + 1, z0);
                double c110 = tectonic$sampleStableNoise3D(x0 + 1, y0 + 1, z0);
                double c001 = tectonic$sampleStableNoise3D(x0, y0, z0 + 1);
                double c101 = tectonic$sampleStableNoise3D(x0 + 1, y0, z0 + 1);
                double c011 = tectonic$sampleStableNoise3D(x0, y0 + 1, z0 + 1);
                double c111 = tectonic$sampleStableNoise3D(x0 + 1, y0 + 1, z0 + 1);

                double x00 = Mth.lerp(fx, c000, c100);
                double x10 = Mth.lerp(fx, c010, c110);
                double x01 = Mth.lerp(fx, c001, c101);
                double x11 = Mth.lerp(fx, c011, c111);
                double y0v = Mth.lerp(fy, x00, x10);
                double y1v = Mth.lerp(fy, x01, x11);
                return Mth.lerp(fz, y0v, y1v);
        }

        /**
         * The cubic 3t² - 2t³, which maps 0 to 0, 0.5 to 0.5 and 1 to 1 and is flat at both ends,
         * so interpolated noise has no creases at lattice lines.
         */
        @Unique
        private static double tectonic$smoothStep(double t) {
                return t * t * (3.0D - 2.0D * t);
        }

        /**
         * A WorldGenLevel that shows features the native Y range and forwards every access to the
         * region, with Y shifted by stackedMinY - nativeMinY. Reads outside the native range or
         * outside the stacked band return air, an empty fluid or null. Writes there are refused.
         * Biome lookups use the native biome source.
         */
        @Unique
        private static final class ShiftedDecorationWorldGenLevel implements WorldGenLevel {
                private final WorldGenRegion delegate;
                private final BiomeSource nativeBiomeSource;
                private final RandomState nativeRandomState;
                private final int nativeMinY;
                private final int nativeHeight;
                /**
                 * The inclusive native top row, derived once from min and height.
                 */
                private final int nativeMaxY;
                private final int stackedMinY;
                private final int stackedMaxY;
                private final int nativeSeaLevel;
                private final BiomeManager biomeManager;

                private ShiftedDecorationWorldGenLevel(WorldGenRegion delegate,
                                BiomeSource nativeBiomeSource,
                                RandomState nativeRandomState,
                                int nativeMinY,
                                int nativeHeight,
                                int stackedMinY,
                                int stackedMaxY,
                                int nativeSeaLevel) {
                        this.delegate = delegate;
                        this.nativeBiomeSource = nativeBiomeSource;
                        this.nativeRandomState = nativeRandomState;
                        this.nativeMinY = nativeMinY;
                        this.nativeHeight = nativeHeight;
                        this.nativeMaxY = nativeMinY + nativeHeight - 1;
                        this.stackedMinY = stackedMinY;
                        this.stackedMaxY = stackedMaxY;
                        this.nativeSeaLevel = nativeSeaLevel;
                        this.biomeManager = new BiomeManager(
                                        (x, y, z) -> nativeBiomeSource.getNoiseBiome(x, y, z, nativeRandomState.sampler()),
                                        BiomeManager.obfuscateSeed(delegate.getSeed()));
                }

                private boolean isNativeYInRange(int y) {
                        return y >= nativeMinY && y <= nativeMaxY;
                }

                /**
                 * Adds a fixed offset. For example, with nativeMinY 0 and stackedMinY -128, native
                 * row 64 maps to -64.
                 */
                private int toStackedY(int nativeY) {
                        return stackedMinY + (nativeY - nativeMinY);
                }

                /**
                 * The double form adds the same offset and keeps the fractional part.
                 */
                private double toStackedY(double nativeY) {
                        return nativeY + (stackedMinY - nativeMinY);
                }

                private BlockPos translate(BlockPos nativePos) {
                        return new BlockPos(nativePos.getX(), toStackedY(nativePos.getY()), nativePos.getZ());
                }

                /**
                 * Boxes move only along Y, by the same offset used for block positions.
                 */
                private AABB translate(AABB nativeBox) {
                        double offsetY = stackedMinY - nativeMinY;
                        return nativeBox.move(0.0D, offsetY, 0.0D);
                }

                /**
                 * The offset is fixed, so this limits native rows to the first stackedMaxY -
                 * stackedMinY + 1 of them. For example, a stacked band -128..-1 with a native
                 * range of 0..255 accepts native 0..127 and rejects 128..255.
                 */
                private boolean mapsInsideStackedBand(int nativeY) {
                        int stackedY = toStackedY(nativeY);
                        return stackedY >= stackedMinY && stackedY <= stackedMaxY;
                }

                @Override
                public long getSeed() {
                        return delegate.getSeed();
                }

                @Override
                public boolean ensureCanWrite(BlockPos blockPos) {
                        // Both local range checks run before the region is asked, so positions
                        // outside the band are refused without being passed to the delegate.
                        return isNativeYInRange(blockPos.getY())
                                        && mapsInsideStackedBand(blockPos.getY())
                                        && delegate.ensureCanWrite(translate(blockPos));
                }

                @Override
                public void setCurrentlyGenerating(Supplier<String> supplier) {
                        delegate.setCurrentlyGenerating(supplier);
                }

                /**
                 * Chunk lookups take chunk X and Z only, so they pass through unshifted and show
                 * the region's real chunks.
                 */
                @Override
                public ChunkAccess getChunk(int x, int z) {
                        return delegate.getChunk(x, z);
                }

                @Override
                public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
                        return delegate.getChunk(x, z, status, create);
                }

                @Override
                public boolean hasChunk(int x, int z) {
                        return delegate.hasChunk(x, z);
                }

                @Override
                public BlockState getBlockState(BlockPos blockPos) {
                        // Positions outside the range read as air, so features treat rows beyond
                        // the band as open space.
                        if (!isNativeYInRange(blockPos.getY()) || !mapsInsideStackedBand(blockPos.getY())) {
                                return Blocks.AIR.defaultBlockState();
                        }
                        return delegate.getBlockState(translate(blockPos));
                }

                @Override
                public FluidState getFluidState(BlockPos blockPos) {
                        if (!isNativeYInRange(blockPos.getY()) || !mapsInsideStackedBand(blockPos.getY())) {
                                return Fluids.EMPTY.defaultFluidState();
                        }
                        return delegate.getFluidState(translate(blockPos));
                }

                @Override
                public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
                        // Y is floored before shifting, so the fractional part of the query height
                        // is dropped.
                        return delegate.getNearestPlayer(x, toStackedY(Mth.floor(y)), z, distance, predicate);
                }

                @Override
                public int getSkyDarken() {
                        return delegate.getSkyDarken();
                }

                /**
                 * Features that look up biomes through this manager get native biomes, not the
                 * target region's stored biomes.
                 */
                public BiomeManager getBiomeManager() {
                        return biomeManager;
                }

                public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
                        return nativeBiomeSource.getNoiseBiome(x, y, z, nativeRandomState.sampler());
                }

                @Override
                public float getShade(Direction direction, boolean shaded) {
                        return delegate.getShade(direction, shaded);
                }

                @Override
                public LevelLightEngine getLightEngine() {
                        return delegate.getLightEngine();
                }

                @Override
                public boolean destroyBlock(BlockPos blockPos, boolean dropResources, Entity entity, int recursionLeft) {
                        // Breaking a block goes through the same write check, so it cannot reach
                        // outside the band.
                        if (!ensureCanWrite(blockPos)) {
                                return false;
                        }
                        return delegate.destroyBlock(translate(blockPos), dropResources, entity, recursionLeft);
                }

                @Override
                public BlockEntity getBlockEntity(BlockPos blockPos) {
                        if (!isNativeYInRange(blockPos.getY()) || !mapsInsideStackedBand(blockPos.getY())) {
                                return null;
                        }
                        return delegate.getBlockEntity(translate(blockPos));
                }

                @Override
                public boolean setBlock(BlockPos blockPos, BlockState blockState, int flags, int recursionLeft) {
                        if (!ensureCanWrite(blockPos)) {
                                return false;
                        }
                        return delegate.setBlock(translate(blockPos), blockState, flags, recursionLeft);
                }

                @Override
                public boolean addFreshEntity(Entity entity) {
                        // The entity is moved to the stacked height, with its fraction kept and
                        // its rotation unchanged, before it is handed to the region. Entities
                        // whose floored Y falls outside the band are refused and not moved.
                        double nativeY = entity.getY();
                        int nativeBlockY = Mth.floor(nativeY);
                        if (!isNativeYInRange(nativeBlockY) || !mapsInsideStackedBand(nativeBlockY)) {
                                return false;
                        }
                        entity.moveTo(entity.getX(), toStackedY(nativeY), entity.getZ(), entity.getYRot(), entity.getXRot());
                        return delegate.addFreshEntity(entity);
                }

                @Override
                public boolean removeBlock(BlockPos blockPos, boolean move) {
                        if (!ensureCanWrite(blockPos)) {
                                return false;
                        }
                        return delegate.removeBlock(translate(blockPos), move);
                }

                @Override
                public WorldBorder getWorldBorder() {
                        return delegate.getWorldBorder();
                }

                @Override
                public boolean isClientSide() {
                        return delegate.isClientSide();
                }

                @Override
                public ServerLevel getLevel() {
                        return delegate.getLevel();
                }

                @Override
                public RegistryAccess registryAccess() {
                        return delegate.registryAccess();
                }

                @Override
                public FeatureFlagSet enabledFeatures() {
                        return delegate.enabledFeatures();
                }

                @Override
                public LevelData getLevelData() {
                        return delegate.getLevelData();
                }

                @Override
                public DifficultyInstance getCurrentDifficultyAt(BlockPos blockPos) {
                        // Difficulty is read at the shifted position, since the region holds the
                        // real blocks.
                        return delegate.getCurrentDifficultyAt(translate(blockPos));
                }

                @Override
                public MinecraftServer getServer() {
                        return delegate.getServer();
                }

                @Override
                public ChunkSource getChunkSource() {
                        return delegate.getChunkSource();
                }

                @Override
                public LevelTickAccess<Block> getBlockTicks() {
                        return delegate.getBlockTicks();
                }

                @Override
                public LevelTickAccess<Fluid> getFluidTicks() {
                        return delegate.getFluidTicks();
                }

                /**
                 * Features that read the sea level get the native dimension's value.
                 */
                public int getSeaLevel() {
                        return nativeSeaLevel;
                }

                @Override
                public RandomSource getRandom() {
                        return delegate.getRandom();
                }

                /**
                 * Scans native rows from the top down and reads the region at each stacked row,
                 * returning one above the first row that matches the heightmap type, in native Y.
                 * For example, a first solid block at native 60 gives 61. When nothing matches,
                 * the native minimum is returned.
                 */
                public int getHeight(Heightmap.Types type, int x, int z) {
                        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
                        for (int nativeY = nativeMaxY; nativeY >= nativeMinY; nativeY--) {
                                // Rows past the band belong to the layer above and are skipped.
                                if (!mapsInsideStackedBand(nativeY)) {
                                        continue;
                                }
                                cursor.set(x, toStackedY(nativeY), z);
                                BlockState state = delegate.getBlockState(cursor);
                                FluidState fluid = state.getFluidState();
                                // Each heightmap type gets its own test: any non-air block, blocks
                                // that block motion, or those plus fluids, optionally leaving out
                                // leaves.
                                boolean hit = switch (type) {
                                        case WORLD_SURFACE, WORLD_SURFACE_WG -> !state.isAir();
                                        case OCEAN_FLOOR, OCEAN_FLOOR_WG -> state.blocksMotion();
                                        case MOTION_BLOCKING -> state.blocksMotion() || !fluid.isEmpty();
                                        case MOTION_BLOCKING_NO_LEAVES ->
                                                (state.blocksMotion() || !fluid.isEmpty()) && !state.is(BlockTags.LEAVES);
                                };
                                if (hit) {
                                        return nativeY + 1;
                                }
                        }
                        return nativeMinY;
                }

                @Override
                public void playSound(Player player, BlockPos blockPos, SoundEvent soundEvent, SoundSource soundSource,
                                float volume, float pitch) {
                        delegate.playSound(player, translate(blockPos), soundEvent, soundSource, volume, pitch);
                }

                @Override
                public void addParticle(ParticleOptions particleOptions, double x, double y, double z, double xd,
                                double yd, double zd) {
                        // Y is floored and shifted, so particle positions lose their fractional
                        // height; velocities pass through unchanged.
                        delegate.addParticle(particleOptions, x, toStackedY(Mth.floor(y)), z, xd, yd, zd);
                }

                @Override
                public void levelEvent(Player player, int type, BlockPos blockPos, int data) {
                        delegate.levelEvent(player, type, translate(blockPos), data);
                }

                /**
                 * Keeps the fractional part: the floor is shifted and the fraction is added back.
                 * For example, y = 64.5 with an offset of -128 becomes -63.5.
                 */
                @Override
                public void gameEvent(Holder<GameEvent> holder, Vec3 vec, GameEvent.Context context) {
                        double translatedY = toStackedY(Mth.floor(vec.y))
                                        + (vec.y - Math.floor(vec.y));
                        delegate.gameEvent(holder, new Vec3(vec.x, translatedY, vec.z), context);
                }

                @Override
                public DimensionType dimensionType() {
                        return delegate.dimensionType();
                }

                /**
                 * Goes through this wrapper's getBlockState, so predicate checks follow the same
                 * rule that reads outside the band see air.
                 */
                public boolean isStateAtPosition(BlockPos blockPos, Predicate<BlockState> predicate) {
                        return predicate.test(getBlockState(blockPos));
                }

                public boolean isFluidAtPosition(BlockPos blockPos, Predicate<FluidState> predicate) {
                        return predicate.test(getFluidState(blockPos));
                }

                @Override
                public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> entityTypeTest, AABB box,
                                Predicate<? super T> predicate) {
                        // Entity queries shift the search box into stacked space; the entities
                        // returned keep their real positions.
                        return delegate.getEntities(entityTypeTest, translate(box), predicate);
                }

                @Override
                public List<Entity> getEntities(Entity entity, AABB box, Predicate<? super Entity> predicate) {
                        return delegate.getEntities(entity, translate(box), predicate);
                }

                @Override
                public List<Player> players() {
                        return delegate.players();
                }

                /**
                 * Reports the native vertical range, so build-height and section checks inside
                 * features work in native Y.
                 */
                public int getMinBuildHeight() {
                        return nativeMinY;
                }

                public int getHeight() {
                        return nativeHeight;
                }

                @Override
                public long nextSubTickCount() {
                        return delegate.nextSubTickCount();
                }
        }

        /**
         * Swaps the surfaceRule() read inside buildSurface for the layered rules in
         * LayeredGeneratorData when any are set; otherwise the settings' own rule is returned.
         */
        @Redirect(method = "buildSurface(Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/WorldGenerationContext;Lnet/minecraft/world/level/levelgen/RandomState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/biome/BiomeManager;Lnet/minecraft/core/Registry;Lnet/minecraft/world/level/levelgen/blending/Blender;)V", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/levelgen/NoiseGeneratorSettings;surfaceRule()Lnet/minecraft/world/level/levelgen/SurfaceRules$RuleSource;"))
        private SurfaceRules.RuleSource tectonic$useLayeredSurfaceRule(NoiseGeneratorSettings settings) {
                SurfaceRules.RuleSource layeredRules = LayeredGeneratorData.CURRENT_RULES.get();
                return layeredRules != null ? layeredRules : settings.surfaceRule();
        }

}
