package com.altetia.tectoniclayers;
import com.altetia.tectoniclayers.client.TectonicLayersClient;
import com.altetia.tectoniclayers.mixin.DimensionTypeAccessor;
import com.altetia.tectoniclayers.mixin.NoiseSettingsAccessor;
import com.altetia.tectoniclayers.stack.StackConfigStore;
import com.altetia.tectoniclayers.worldgen.LayeredChunkGenerator;
import com.altetia.tectoniclayers.worldgen.YConditional;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");

    public enum StackedBand {
        NETHER,
        OVERWORLD,
        END
    }

    /**
     * Swapped as one whole snapshot. Volatile lets worldgen threads see the latest reference
     * without locking.
     */
    private static volatile StackConfigStore.StackConfigData activeStackConfig = StackConfigStore.StackConfigData.defaultData();

    private static MinecraftServer currentServer;
    private static RegistryAccess registryAccess;
    private static HolderLookup.Provider lookupProvider;
    private static volatile long worldSeed;
    private static volatile boolean worldSeedCaptured;

    private static LayeredPersistentData layeredPersistentData;

    /**
     * These sets and queues are thread-safe so chunks can be queued from any thread. Only the
     * server tick polls the queues.
     */
    private static final LongSet PLAYER_EDITED_DEEP_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    private static final LongSet LAYER_CHUNK_QUEUE_MEMO = LongSets.synchronize(new LongOpenHashSet());
    private static final Queue<Long> PRIORITY_LAYER_CHUNK_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Queue<Long> LAYER_CHUNK_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Queue<Runnable> SERVER_TICK_QUEUE = new ConcurrentLinkedQueue<>();
    
    /**
     * Not volatile: this budget is read and reset only on the server tick thread. It is refilled
     * to 3 at the start of every tick.
     */
    private static int blockingSourceLoadsRemaining = 3;

    private record StackedLayout(
            int worldMinY,
            int worldMaxYExclusive,
            int overworldMinY,
            int overworldMaxY,
            ResourceKey<LevelStem> lowerStem,
            int lowerMinY,
            int lowerMaxY,
            int lowerHeight,
            ResourceKey<LevelStem> upperStem,
            int upperMinY,
            int upperMaxY,
            int upperHeight) {

        int worldHeight() {
            return worldMaxYExclusive - worldMinY;
        }

        /**
         * A missing or unknown stem gives MAX_VALUE here and MIN_VALUE from bandMax, so any min <=
         * y <= max check against it is always false. The Overworld key is a shared constant, so
         * identity comparison is enough for it.
         */
        int bandMin(ResourceKey<LevelStem> stem) {
            if (stem == null) {
                return Integer.MAX_VALUE;
            }
            if (stem == LevelStem.OVERWORLD) {
                return overworldMinY;
            }
            if (stem.equals(lowerStem)) {
                return lowerMinY;
            }
            if (stem.equals(upperStem)) {
                return upperMinY;
            }
            return Integer.MAX_VALUE;
        }

        int bandMax(ResourceKey<LevelStem> stem) {
            if (stem == null) {
                return Integer.MIN_VALUE;
            }
            if (stem == LevelStem.OVERWORLD) {
                return overworldMaxY;
            }
            if (stem.equals(lowerStem)) {
                return lowerMaxY;
            }
            if (stem.equals(upperStem)) {
                return upperMaxY;
            }
            return Integer.MIN_VALUE;
        }
    }

    /**
     * Immutable snapshot of one stacked band, resolved against the active layout and source heights.
     * {@code nativeMinY} is the source dimension's own floor; the band's height is
     * {@code maxYExclusive - minY} in world space regardless of the source's native height.
     */
    public record BandRef(
            ResourceKey<LevelStem> stemKey,
            int minY,
            int maxYExclusive,
            int nativeMinY,
            int nativeHeight) {
        public int maxYInclusive() {
            return maxYExclusive - 1;
        }

        public boolean containsY(int blockY) {
            return blockY >= minY && blockY < maxYExclusive;
        }
    }

    /** Current stacked bands, top layer first. Absent source stems are omitted. */
    public static List<BandRef> bands() {
        // Layout maxima are inclusive, so each band's exclusive top is max + 1. For example, an
        // Overworld band of -64..319 gives maxYExclusive 320 and nativeHeight 384.
        StackedLayout layout = activeStackedLayout();
        // Before a server exists this is null, and the source floor falls back through
        // effectiveSourceMinY with a default of 0.
        ServerLevel overworld = currentServer == null ? null : currentServer.getLevel(Level.OVERWORLD);
        List<BandRef> refs = new ArrayList<>(3);
        if (layout.upperStem() != null) {
            refs.add(new BandRef(
                    layout.upperStem(),
                    layout.upperMinY(),
                    layout.upperMaxY() + 1,
                    effectiveSourceMinY(overworld, layout.upperStem(), 0),
                    layout.upperHeight()));
        }
        refs.add(new BandRef(
                LevelStem.OVERWORLD,
                layout.overworldMinY(),
                layout.overworldMaxY() + 1,
                activeOverworldMinY(),
                layout.overworldMaxY() - layout.overworldMinY() + 1));
        if (layout.lowerStem() != null) {
            refs.add(new BandRef(
                    layout.lowerStem(),
                    layout.lowerMinY(),
                    layout.lowerMaxY() + 1,
                    effectiveSourceMinY(overworld, layout.lowerStem(), 0),
                    layout.lowerHeight()));
        }
        // The list is rebuilt on every call, so bandForY and bandForStem resolve the whole layout
        // each time.
        return List.copyOf(refs);
    }

    /** The stacked band containing {@code blockY}, or {@code null} outside every content band. */
    public static BandRef bandForY(int blockY) {
        // Bands are checked top layer first, so if two ranges overlap the higher band wins.
        for (BandRef band : bands()) {
            if (band.containsY(blockY)) {
                return band;
            }
        }
        return null;
    }

    /** The stacked band of a source stem, or {@code null} when that stem is absent. */
    public static BandRef bandForStem(ResourceKey<LevelStem> stemKey) {
        if (stemKey == null) {
            return null;
        }
        for (BandRef band : bands()) {
            if (stemKey.equals(band.stemKey())) {
                return band;
            }
        }
        return null;
    }

    /**
     * In the shared stacked column, sky light only propagates above the Overworld band's top.
     */
    public static boolean shouldPropagateStackedSkyLight(int blockY) {
        BandRef overworld = bandForStem(LevelStem.OVERWORLD);
        return overworld != null && blockY > overworld.maxYInclusive();
    }

    /**
     * Structure starts that were shifted onto a stacked band; held weakly.
     */
    private static final Set<StructureStart> BAND_SHIFTED_STRUCTURE_STARTS =
            Collections.newSetFromMap(new WeakHashMap<>());

    public static void markBandShiftedStructureStart(StructureStart start) {
        if (start != null) {
            BAND_SHIFTED_STRUCTURE_STARTS.add(start);
        }
    }

    public static boolean isBandShiftedStructureStart(StructureStart start) {
        return start != null && BAND_SHIFTED_STRUCTURE_STARTS.contains(start);
    }

    /**
     * The stack config must load before heights are computed. The common config spec registered
     * below triggers a second height computation when its file loads.
     */
    public TectonicLayersMod(IEventBus modEventBus, ModContainer modContainer) {
        StackConfigStore.load();
        refreshTectonicHeightConfig();
        modContainer.registerConfig(ModConfig.Type.COMMON, TectonicLayersConfig.SPEC);
        modEventBus.addListener(TectonicLayersMod::onModConfigLoading);
        modEventBus.addListener(TectonicLayersMod::onRegisterEvent);
        if (FMLEnvironment.dist == Dist.CLIENT) {
            TectonicLayersClient.registerConfigScreen(modContainer);
        }
        // Registering the class subscribes only its static @SubscribeEvent methods.
        NeoForge.EVENT_BUS.register(TectonicLayersMod.class);
        LOGGER.info("Tectonic Layers loaded. Tectonic-owned Overworld floor and vertical Nether portal redirect are active.");
    }
    
    private static void onModConfigLoading(final ModConfigEvent.Loading event) {
        if (event.getConfig().getSpec() == TectonicLayersConfig.SPEC) {
            prepareTectonicHeightConfig();
        }
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        currentServer = event.getServer();
        registryAccess = event.getServer().registryAccess();
        // This is the same object as registryAccess, which also serves as the holder lookup.
        lookupProvider = registryAccess;
        worldSeed = event.getServer().getWorldData().worldGenOptions().seed();
        worldSeedCaptured = true;
        // The config is reloaded before the overrides, so the bounds come from this world's stack
        // config and not from an earlier server's.
        reloadActiveStackConfig();
        applyRuntimeOverworldHeightOverrides(event.getServer());
    }

    /**
     * Runs before the levels are created. Mutates the Overworld's DimensionType and, for
     * noise-based generators, its NoiseSettings in place so they use the stacked world's bounds.
     */
    private static void applyRuntimeOverworldHeightOverrides(MinecraftServer server) {
        LevelStem overworldStem = server.registryAccess()
                .registryOrThrow(Registries.LEVEL_STEM)
                .get(LevelStem.OVERWORLD);
        if (overworldStem == null) {
            LOGGER.warn("Skipping runtime overworld height override: LevelStem.OVERWORLD missing from registry.");
            return;
        }

        int worldMinY = activeStackedWorldMinY();
        int worldMaxYExclusive = activeStackedWorldMaxYExclusive();
        int worldHeight = activeStackedWorldHeight();

        // DimensionType is immutable, so its fields are set through the accessor mixin. Every
        // holder of this shared instance sees the new bounds. Vanilla's codec requires min Y and
        // height to be multiples of 16, and setting them here skips that check. Logical height is
        // set to the full height so the whole stacked column counts as in-world.
        DimensionType dimensionType = overworldStem.type().value();
        ((DimensionTypeAccessor) (Object) dimensionType).setMinY(worldMinY);
        ((DimensionTypeAccessor) (Object) dimensionType).setHeight(worldHeight);
        ((DimensionTypeAccessor) (Object) dimensionType).setLogicalHeight(worldHeight);
        // Logged so it can be compared with the identity logged on server start, which shows
        // whether the live level uses this same mutated instance.
        int mutatedDimensionTypeIdentity = System.identityHashCode(dimensionType);

        NoiseSettings noiseSettings = null;
        // Only noise-based generators have their NoiseSettings widened. Other generator types keep
        // their own vertical bounds.
        if (overworldStem.generator() instanceof NoiseBasedChunkGenerator generator) {
            Holder<NoiseGeneratorSettings> settingsHolder = generator.generatorSettings();
            // If any link in this chain is missing, noiseSettings stays null and is logged as
            // "unavailable".
            if (settingsHolder != null && settingsHolder.value() != null) {
                noiseSettings = settingsHolder.value().noiseSettings();
                if (noiseSettings != null) {
                    ((NoiseSettingsAccessor) (Object) noiseSettings).setMinY(worldMinY);
                    ((NoiseSettingsAccessor) (Object) noiseSettings).setHeight(worldHeight);
                }
            }
        }

        LOGGER.info(
                "Applied runtime stacked bounds before level creation: overrides[min={}, max={}] computed[minY={}, rawMaxYExclusive={}, maxYExclusive={}, height={}] dimensionType[id={}, minY={}, height={}, logicalHeight={}] noiseSettings[minY={}, height={}]",
                activeStackConfig.overworldMinYOverride(),
                activeStackConfig.overworldMaxYOverride(),
                worldMinY,
                activeStackedWorldRawMaxYExclusive(),
                worldMaxYExclusive,
                worldHeight,
                mutatedDimensionTypeIdentity,
                dimensionType.minY(),
                dimensionType.height(),
                dimensionType.logicalHeight(),
                noiseSettings != null ? noiseSettings.minY() : "unavailable",
                noiseSettings != null ? noiseSettings.height() : "unavailable");
    }

    public static void refreshTectonicHeightConfig() {
        prepareTectonicHeightConfig();
    }

    public static void onRegisterEvent(RegisterEvent event) {
        if (event.getRegistryKey().equals(Registries.DENSITY_FUNCTION_TYPE)) {
            event.register(Registries.DENSITY_FUNCTION_TYPE, ResourceLocation.fromNamespaceAndPath("tectoniclayers", "y_conditional"), () -> YConditional.CODEC);
            LOGGER.info("Registered YConditional density function codec!");
        }

        if (event.getRegistryKey().equals(Registries.CHUNK_GENERATOR)) {
            event.register(Registries.CHUNK_GENERATOR, ResourceLocation.fromNamespaceAndPath("tectoniclayers", "layered"), () -> LayeredChunkGenerator.CODEC);
            LOGGER.info("Registered LayeredChunkGenerator codec!");
        }
    }

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        MinecraftServer server = event.getServer();
        currentServer = server;

        // Capture the real Nether biome source
        ServerLevel realNether = server.getLevel(Level.NETHER);
        // The biome sources are cached before the Overworld check, so they are captured even if
        // the Overworld level is absent.
        if (realNether != null) {
            setCachedRealNetherBiomeSource(realNether.getChunkSource().getGenerator().getBiomeSource());
            LOGGER.info("TectonicLayers: Captured real Nether biome source!");
        }

        // Capture the real End biome source
        ServerLevel realEnd = server.getLevel(Level.END);
        if (realEnd != null) {
            setCachedRealEndBiomeSource(realEnd.getChunkSource().getGenerator().getBiomeSource());
            LOGGER.info("TectonicLayers: Captured real End biome source!");
        }

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);

        // With no Overworld, layeredPersistentData stays null and the periodic dirty-marking on
        // tick is skipped.
        if (overworld == null) return;

        // The config is reloaded and the bounds are applied again to the live level's own
        // DimensionType and generator. These may differ from the registry stem patched before
        // levels were created.
        reloadActiveStackConfig();
        applyRuntimeBoundsToLiveOverworld(overworld);

        // Loads the saved "tectoniclayers_layers" data from Overworld storage, or creates it empty
        // on first run.
        layeredPersistentData = overworld.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(
                LayeredPersistentData::new,
                LayeredPersistentData::load
            ),
            "tectoniclayers_layers"
        );

        LOGGER.info(
                "ServerLevel overworld runtime bounds identity: dimensionType[id={}, minY={}, height={}, logicalHeight={}] level[minY={}, maxYExclusive={}]",
                System.identityHashCode(overworld.dimensionType()),
                overworld.dimensionType().minY(),
                overworld.dimensionType().height(),
                overworld.dimensionType().logicalHeight(),
                overworld.getMinBuildHeight(),
                overworld.getMaxBuildHeight());
        LOGGER.info("Stacked world bounds: worldMinY={} worldMaxYExclusive={} worldHeight={} overworldBand={}..{} netherBand={}..{} endBand={}..{} netherThreshold={} transitionTop={}",
            overworld.getMinBuildHeight(),
            overworld.getMaxBuildHeight(),
            overworld.getMaxBuildHeight() - overworld.getMinBuildHeight(),
            effectiveOverworldLayerMinY(overworld),
            effectiveOverworldLayerMaxY(overworld),
            hasNetherLayer() ? effectiveNetherLayerMinY(overworld) : Integer.MIN_VALUE,
            hasNetherLayer() ? effectiveNetherLayerMaxY(overworld) : Integer.MIN_VALUE,
            hasEndLayer() ? effectiveEndLayerMinY(overworld) : Integer.MIN_VALUE,
            hasEndLayer() ? effectiveEndLayerMaxY(overworld) : Integer.MIN_VALUE,
            effectiveNetherLayerThresholdY(overworld),
            effectiveNetherTransitionTopY(overworld));

        if (shouldRunLegacyLayerImport()) {
            ChunkPos spawn = new ChunkPos(overworld.getSharedSpawnPos());
            enqueueChunkDiskAround(spawn, 4);
            LOGGER.info("Queued initial deep-layer bootstrap around spawn with radius {} chunks.", 4);
        } else {
            LOGGER.info("Native layered worldgen test active; legacy chunk import bootstrap is disabled.");
        }
    }

    private static void applyRuntimeBoundsToLiveOverworld(ServerLevel overworld) {
        int worldMinY = activeStackedWorldMinY();
        int worldHeight = activeStackedWorldHeight();

        DimensionType dimensionType = overworld.dimensionType();
        ((DimensionTypeAccessor) (Object) dimensionType).setMinY(worldMinY);
        ((DimensionTypeAccessor) (Object) dimensionType).setHeight(worldHeight);
        ((DimensionTypeAccessor) (Object) dimensionType).setLogicalHeight(worldHeight);

        if (overworld.getChunkSource().getGenerator() instanceof NoiseBasedChunkGenerator generator) {
            Holder<NoiseGeneratorSettings> settingsHolder = generator.generatorSettings();
            if (settingsHolder != null && settingsHolder.value() != null
                    && settingsHolder.value().noiseSettings() != null) {
                NoiseSettings noiseSettings = settingsHolder.value().noiseSettings();
                ((NoiseSettingsAccessor) (Object) noiseSettings).setMinY(worldMinY);
                ((NoiseSettingsAccessor) (Object) noiseSettings).setHeight(worldHeight);
            }
        }
    }

    /**
     * Runs queued server tasks and layer chunk work within the per-tick budget, then the
     * periodic stacked-End and persistence tasks.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // The budget is refilled before any queued work runs, so every tick gets 3 blocking source
        // loads.
        resetBlockingSourceLoadBudget();
        // The same limit caps the generic task queue and the layer chunks separately, so up to
        // twice this many items run per tick. A limit of 0 or less runs neither.
        int limit = TectonicLayersConfig.maxLayerTasksPerServerTick();
        // Tasks beyond the limit wait for later ticks. Poll can still return null if another
        // consumer empties the queue.
        for (int i = 0; i < limit && !SERVER_TICK_QUEUE.isEmpty(); i++) {
            Runnable task = SERVER_TICK_QUEUE.poll();
            if (task != null) {
                task.run();
            }
        }
        processQueuedLayerChunks(event.getServer(), limit);
        processDelayedLavaBorderStabilizations(event.getServer());
        prefetchSourceChunksAroundLayerPlayers(event.getServer());
        ServerLevel overworld = event.getServer().getLevel(Level.OVERWORLD);
        // These use Overworld game time: every 40 ticks for the fight and every 60 for mobs, so
        // both run on ticks divisible by 120.
        if (overworld != null && hasEndLayer() && overworld.getGameTime() % 40L == 0L) {
            bootstrapStackedEndFight(overworld);
        }
        if (overworld != null && hasEndLayer() && overworld.getGameTime() % 60L == 0L) {
            spawnStackedEndMobs(overworld);
        }
        // Every 200 server ticks (10 s at 20 TPS), the data is marked dirty so the next world save
        // writes it.
        if (layeredPersistentData != null && event.getServer().getTickCount() % 200 == 0) {
            markLayeredPersistentDataDirty();
        }
    }

    private static void resetBlockingSourceLoadBudget() {
        blockingSourceLoadsRemaining = 3;
    }

    private static boolean tryConsumeBlockingSourceLoad() {
        if (blockingSourceLoadsRemaining <= 0) {
            return false;
        }
        blockingSourceLoadsRemaining--;
        return true;
    }

    private static void enqueueChunkForLayerProcessing(long packed) {
        enqueueChunkForLayerProcessing(packed, false);
    }

    /**
     * The memo keeps each chunk to one queue entry until it is polled. A later priority request
     * for a chunk already waiting in the normal queue does not promote it.
     */
    private static void enqueueChunkForLayerProcessing(long packed, boolean priority) {
        if (LAYER_CHUNK_QUEUE_MEMO.add(packed)) {
            if (priority) {
                PRIORITY_LAYER_CHUNK_QUEUE.add(packed);
            } else {
                LAYER_CHUNK_QUEUE.add(packed);
            }
        }
    }

    private static void processQueuedLayerChunks(MinecraftServer server, int maxChunks) {
        if (!shouldRunLegacyLayerImport()) {
            return;
        }

        // && binds tighter than ||, so this returns when both queues are empty or when the budget
        // is 0 or less.
        if (PRIORITY_LAYER_CHUNK_QUEUE.isEmpty() && LAYER_CHUNK_QUEUE.isEmpty() || maxChunks <= 0) {
            return;
        }

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return;
        }

        // The priority queue drains first. Skipped chunks still count toward maxChunks, because
        // continue advances the counter.
        for (int processed = 0; processed < maxChunks && (!PRIORITY_LAYER_CHUNK_QUEUE.isEmpty() || !LAYER_CHUNK_QUEUE.isEmpty()); processed++) {
            Long packed = PRIORITY_LAYER_CHUNK_QUEUE.poll();
            if (packed == null) {
                packed = LAYER_CHUNK_QUEUE.poll();
            }
            if (packed == null) {
                continue;
            }

            // The memo entry is cleared before the checks below, so a chunk dropped here can be
            // queued again later.
            LAYER_CHUNK_QUEUE_MEMO.remove(packed);

            // Chunks a player has edited are dropped from the queue and never reprocessed.
            if (PLAYER_EDITED_DEEP_CHUNKS.contains(packed.longValue())) {
                continue;
            }

            ChunkPos pos = new ChunkPos(packed.longValue());
            if (!isQueuedLayerChunkRelevant(overworld, pos)) {
                continue;
            }
            // getChunkNow never loads a chunk. Unloaded chunks are dropped, not retried.
            LevelChunk chunk = overworld.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk == null) {
                continue;
            }
            processLayerRulesOnChunk(overworld, chunk, packed.longValue(), false, true, true);
        }
    }

    private static boolean isQueuedLayerChunkRelevant(ServerLevel overworld, ChunkPos pos) {
        ServerChunkCache chunkSource = overworld.getChunkSource();
        // Any player that has this chunk in view makes it relevant, whatever their Y.
        if (!chunkSource.chunkMap.getPlayers(pos, false).isEmpty()) {
            return true;
        }

        int maxChunkDistance = overworld.getServer().getPlayerList().getViewDistance() + 1;
        // Players at or below the Nether threshold plus the transition band, or at or above the
        // End floor, count as being in a stacked layer.
        int netherTop = effectiveNetherLayerThresholdY(overworld) + netherTerrainTransitionBand();
        int endStart = effectiveEndLayerMinY(overworld);
        for (ServerPlayer player : overworld.players()) {
            if (player.isSpectator()) {
                continue;
            }

            boolean inStackedLayer = player.getBlockY() <= netherTop || player.getBlockY() >= endStart;
            if (!inStackedLayer) {
                continue;
            }

            ChunkPos playerChunk = player.chunkPosition();
            // This uses Chebyshev distance. With a view distance of 10, a chunk up to 11 chunks
            // away on both axes counts.
            if (Math.max(Math.abs(playerChunk.x - pos.x), Math.abs(playerChunk.z - pos.z)) <= maxChunkDistance) {
                return true;
            }
        }
        return false;
    }
}
