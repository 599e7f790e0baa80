package com.altetia.tectoniclayers;
import com.altetia.tectoniclayers.stack.StackConfigStore;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod(TectonicLayersMod.MOD_ID)
public final class TectonicLayersMod {
	public static final String MOD_ID = "tectoniclayers";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	private static final ResourceKey<Level> ABSENT_BELOW_DIMENSION_KEY =
			ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(MOD_ID, "absent_below"));
	private static final ResourceKey<Level> ABSENT_ABOVE_DIMENSION_KEY =
			ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(MOD_ID, "absent_above"));

	private static BiomeSource cachedRealNetherBiomeSource;
	private static BiomeSource cachedRealEndBiomeSource;
	private static volatile StackConfigStore.StackConfigData activeStackConfig = StackConfigStore.StackConfigData.defaultData();
	private static MinecraftServer currentServer;

	/** A stem's vertical band in the stacked world. */
	public record BandRef(
			ResourceKey<LevelStem> stemKey,
			int minY,
			int maxYExclusive,
			int nativeMinY,
			int nativeHeight
	) {
		public int maxYInclusive() {
			return maxYExclusive - 1;
		}
		/**
		 * The range is half-open: minY is inside and maxYExclusive is not.
		 */
		public boolean containsY(int blockY) {
			return blockY >= minY && blockY < maxYExclusive;
		}
	}

	private record NetherSpawnEntry(EntityType<? extends Mob> type, int weight) {
	}

	private static volatile StackedLayout cachedActiveLayout;

	// Keys already logged for legacy-vs-BandRef mismatches, so each (scenario|stem) key logs at most once.
	private static final Set<String> BANDREF_PARITY_LOGGED = ConcurrentHashMap.newKeySet();

	public static ResourceKey<Level> getBelowDimensionKey() {
		ResourceKey<LevelStem> stem = configuredBelowStemOrNull();
		// An unconfigured side yields a placeholder key in this mod's namespace rather than null,
		// so callers can compare keys without null checks.
		return stem != null ? ResourceKey.create(Registries.DIMENSION, stem.location()) : ABSENT_BELOW_DIMENSION_KEY;
	}

	public static ResourceKey<Level> getAboveDimensionKey() {
		ResourceKey<LevelStem> stem = configuredAboveStemOrNull();
		return stem != null ? ResourceKey.create(Registries.DIMENSION, stem.location()) : ABSENT_ABOVE_DIMENSION_KEY;
	}

	public static StackConfigStore.StackConfigData getActiveStackConfig() {
		return activeStackConfig;
	}

	public static ResourceKey<LevelStem> configuredBelowStem() {
		return StackConfigStore.stemBelowOverworld(activeStackConfig);
	}

	public static ResourceKey<LevelStem> configuredAboveStem() {
		return StackConfigStore.stemAboveOverworld(activeStackConfig);
	}

	public static ResourceKey<LevelStem> configuredBelowStemOrNull() {
		return StackConfigStore.stemBelowOverworldOrNull(activeStackConfig);
	}

	public static ResourceKey<LevelStem> configuredAboveStemOrNull() {
		return StackConfigStore.stemAboveOverworldOrNull(activeStackConfig);
	}

	public static boolean hasNetherLayer() {
		return hasStemBand(LevelStem.NETHER, "has-nether");
	}

	public static boolean hasEndLayer() {
		return hasStemBand(LevelStem.END, "has-end");
	}

	public static boolean isStemInLowerBand(ResourceKey<LevelStem> stem) {
		if (stem == null) return false;
		boolean legacy = stem.equals(configuredBelowStemOrNull());
		BandRef owBand = bandForStem(LevelStem.OVERWORLD);
		BandRef stemBand = bandForStem(stem);
		// A stem counts as lower only if its whole band ends below the overworld's first Y. A
		// missing band on either side means false.
		boolean viaBandRef = owBand != null && stemBand != null && stemBand.maxYInclusive() < owBand.minY();
		// The answer comes from the band layout. The config-order answer is only compared, and a
		// mismatch is logged once per stem because Set.add returns true only on the first insert.
		if (legacy != viaBandRef
				&& BANDREF_PARITY_LOGGED.add("lower|" + stem.location())) {
			LOGGER.warn("D1h parity mismatch (lower band) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
		}
		return viaBandRef;
	}

	public static boolean isStemInUpperBand(ResourceKey<LevelStem> stem) {
		if (stem == null) return false;
		boolean legacy = stem.equals(configuredAboveStemOrNull());
		BandRef owBand = bandForStem(LevelStem.OVERWORLD);
		BandRef stemBand = bandForStem(stem);
		// A stem counts as upper only if its band starts above the overworld's last Y.
		boolean viaBandRef = owBand != null && stemBand != null && stemBand.minY() > owBand.maxYInclusive();
		if (legacy != viaBandRef
				&& BANDREF_PARITY_LOGGED.add("upper|" + stem.location())) {
			LOGGER.warn("D1h parity mismatch (upper band) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
		}
		return viaBandRef;
	}

	private static boolean hasStemBand(ResourceKey<LevelStem> stem, String parityKey) {
		boolean legacy = StackConfigStore.containsStem(activeStackConfig, stem);
		boolean viaBandRef = bandForStem(stem) != null;
		if (legacy != viaBandRef
				&& stem != null
				&& BANDREF_PARITY_LOGGED.add(parityKey + "|" + stem.location())) {
			LOGGER.warn("D1h parity mismatch (has band) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
		}
		return viaBandRef;
	}

	public static boolean isNetherLowerBand() {
		return isStemInLowerBand(LevelStem.NETHER);
	}

	public static boolean isNetherUpperBand() {
		return isStemInUpperBand(LevelStem.NETHER);
	}

	public static boolean isEndLowerBand() {
		return isStemInLowerBand(LevelStem.END);
	}

	public static boolean isEndUpperBand() {
		return isStemInUpperBand(LevelStem.END);
	}

	public static boolean useCaveConnectionBetween(ResourceKey<LevelStem> upper, ResourceKey<LevelStem> lower) {
		String mode = configuredConnectionMode(upper, lower);
		// Only ISLANDS and CAVES override. AUTO, a missing entry or any other string falls through
		// to the name heuristic.
		if ("ISLANDS".equals(mode)) return false;
		if ("CAVES".equals(mode)) return true;
		return !looksLikeVoidStem(upper) && !looksLikeVoidStem(lower);
	}

	public static String configuredConnectionMode(ResourceKey<LevelStem> upper, ResourceKey<LevelStem> lower) {
		// A null stem on either side reads as AUTO without a lookup. The key is built from upper
		// first, then lower.
		if (upper == null || lower == null) return "AUTO";
		String key = StackConfigStore.connectionKey(upper.location().toString(), lower.location().toString());
		String mode = activeStackConfig.boundaryModes().get(key);
		return mode == null ? "AUTO" : mode;
	}

	private static boolean looksLikeVoidStem(ResourceKey<LevelStem> stem) {
		if (stem == null) return false;
		if (stem == LevelStem.END) return true;
		// This matches the full "namespace:path" string by substring, so any id containing one of
		// these words anywhere counts as void-like.
		String path = stem.location().toString().toLowerCase(Locale.ROOT);
		return path.contains("end")
				|| path.contains("aether")
				|| path.contains("void")
				|| path.contains("sky");
	}

	public static ResourceKey<Level> getDimensionKeyForStem(ResourceKey<LevelStem> stem) {
		// The level key reuses the stem's id unchanged.
		return stem == null ? null : ResourceKey.create(Registries.DIMENSION, stem.location());
	}

	public static ResourceKey<Level> getNetherDimensionKey() {
		return hasNetherLayer() ? getDimensionKeyForStem(LevelStem.NETHER) : null;
	}

	public static ResourceKey<Level> getEndDimensionKey() {
		return hasEndLayer() ? getDimensionKeyForStem(LevelStem.END) : null;
	}

	private static void reloadActiveStackConfig() {
		// The config must be assigned before the layout is computed, because activeOverworldMinY
		// and activeOverworldMaxY read activeStackConfig.
		activeStackConfig = StackConfigStore.selectedForNextWorld();
		cachedActiveLayout = computeStackedLayout(currentServer, activeStackConfig, activeOverworldMinY(), activeOverworldMaxY());
		LOGGER.info(
				"Loaded stacked dimension config: top->bottom={}, spawn={}, overworldMinOverride={}, overworldMaxOverride={}",
				activeStackConfig.stackTopToBottom(),
				activeStackConfig.spawnDimensionId(),
				activeStackConfig.overworldMinYOverride(),
				activeStackConfig.overworldMaxYOverride()
		);
		LOGGER.info(
				"Cached stacked layout: world={}..{} overworld={}..{} lower={} {}..{} upper={} {}..{}",
				cachedActiveLayout.worldMinY(),
				cachedActiveLayout.worldMaxYExclusive() - 1,
				cachedActiveLayout.overworldMinY(),
				cachedActiveLayout.overworldMaxY(),
				cachedActiveLayout.lowerStem(),
				cachedActiveLayout.lowerMinY(),
				cachedActiveLayout.lowerMaxY(),
				cachedActiveLayout.upperStem(),
				cachedActiveLayout.upperMinY(),
				cachedActiveLayout.upperMaxY()
		);
	}

	private static int activeOverworldMinY() {
		Integer override = activeStackConfig.overworldMinYOverride();
		// A per-stack override takes precedence over the global config value.
		return override != null ? override : TectonicLayersConfig.configuredOverworldMinY();
	}

	private static int activeOverworldMaxY() {
		Integer override = activeStackConfig.overworldMaxYOverride();
		return override != null ? override : TectonicLayersConfig.configuredOverworldMaxY();
	}

	private static int fallbackSourceHeight(ResourceKey<LevelStem> stem) {
		// Both the End and other stems fall back to a 256-block source height.
		if (stem == LevelStem.END) return DEFAULT_END_SOURCE_HEIGHT;
		return DEFAULT_NETHER_SOURCE_HEIGHT;
	}

	/**
	 * Stacks the lower stem directly under the overworld and the upper stem directly over it. For
	 * example, an overworld of -64 up to 320 exclusive, with 256-block stems on both sides, gives
	 * lower -320..-65, upper 320..575, and world -320 up to 576 exclusive, a height of 896, which
	 * needs no padding.
	 */
	private static StackedLayout computeStackedLayout(
			MinecraftServer server,
			StackConfigStore.StackConfigData config,
			int overworldMinY,
			int overworldMaxYExclusive
	) {
		ResourceKey<LevelStem> lowerStem = StackConfigStore.stemBelowOverworldOrNull(config);
		ResourceKey<LevelStem> upperStem = StackConfigStore.stemAboveOverworldOrNull(config);
		int lowerHeight = lowerStem == null
				? 0
				: effectiveSourceHeight(server, lowerStem, fallbackSourceHeight(lowerStem));
		int upperHeight = upperStem == null
				? 0
				: effectiveSourceHeight(server, upperStem, fallbackSourceHeight(upperStem));
		// An absent band gets min MAX_VALUE and max MIN_VALUE, so no Y value can fall inside it.
		int lowerMinY = lowerStem == null ? Integer.MAX_VALUE : overworldMinY - lowerHeight;
		int lowerMaxY = lowerStem == null ? Integer.MIN_VALUE : overworldMinY - 1;
		// The value passed as overworldMaxYExclusive is treated as exclusive here, and the layout
		// stores it minus one as overworldMaxY.
		int upperMinY = upperStem == null ? Integer.MAX_VALUE : overworldMaxYExclusive;
		int upperMaxY = upperStem == null ? Integer.MIN_VALUE : overworldMaxYExclusive + upperHeight - 1;
		// The physical range covers the exact source heights on both sides of the overworld.
		int worldMinY = lowerStem == null ? overworldMinY : lowerMinY;
		int worldMaxYExclusive = upperStem == null ? overworldMaxYExclusive : upperMaxY + 1;
		// The height is never below 16, even when the bands add up to less.
		int worldHeight = Math.max(16, worldMaxYExclusive - worldMinY);
		// Pad the height to whole sections; any upper band absorbs the extra rows.
		int paddedWorldHeight = roundUpToSection(worldHeight);
		if (paddedWorldHeight != worldHeight) {
			// With no upper stem, the padded rows sit above the overworld and belong to no band.
			// For example, a height of 900 pads to 912.
			worldMaxYExclusive = worldMinY + paddedWorldHeight;
			if (upperStem != null) {
				upperMaxY = worldMaxYExclusive - 1;
			}
		}
		return new StackedLayout(
				worldMinY,
				worldMaxYExclusive,
				overworldMinY,
				overworldMaxYExclusive - 1,
				lowerStem,
				lowerMinY,
				lowerMaxY,
				lowerHeight,
				upperStem,
				upperMinY,
				upperMaxY,
				upperHeight
		);
	}

	private static int roundUpToSection(int value) {
		// Callers pass at least 16, so truncating integer division always rounds up here, for
		// example 17 to 32 and 32 to 32.
		return (value + 15) / 16 * 16;
	}

	private static StackedLayout activeStackedLayout() {
		StackedLayout layout = cachedActiveLayout;
		// The volatile field is read once into a local so the null check and the return use the
		// same layout. Concurrent first callers may each compute and store one.
		if (layout == null) {
			layout = computeStackedLayout(currentServer, activeStackConfig, activeOverworldMinY(), activeOverworldMaxY());
			cachedActiveLayout = layout;
		}
		return layout;
	}

	private static int activeStackedWorldMinY() {
		return activeStackedLayout().worldMinY();
	}

	private static int activeStackedWorldRawMaxYExclusive() {
		return activeStackedLayout().worldMaxYExclusive();
	}

	private static int activeStackedWorldMaxYExclusive() {
		return activeStackedLayout().worldMaxYExclusive();
	}

	private static int activeStackedWorldHeight() {
		return activeStackedLayout().worldHeight();
	}

	public static BiomeSource getCachedRealNetherBiomeSource() { return cachedRealNetherBiomeSource; }
	public static void setCachedRealNetherBiomeSource(BiomeSource src) { cachedRealNetherBiomeSource = src; }
	public static BiomeSource getCachedRealEndBiomeSource() { return cachedRealEndBiomeSource; }
	public static void setCachedRealEndBiomeSource(BiomeSource src) { cachedRealEndBiomeSource = src; }

	// Ender dragons currently tracked; held weakly so unloaded dragons drop out.
	private static final Set<EnderDragon> ACTIVE_DRAGONS = Collections.newSetFromMap(new WeakHashMap<>());
	public static Set<EnderDragon> getActiveDragons() { return ACTIVE_DRAGONS; }

	private static RegistryAccess registryAccess;
	private static HolderLookup.Provider lookupProvider;
	private static volatile long worldSeed;
	private static volatile boolean worldSeedCaptured;
	private static BiomeSource netherBiomeSource;
	private static BiomeSource endBiomeSource;
	private static int stackedEndDragonSpawnAttempts = 0;
	private static int stackedEndBootstrapCalls = 0;
	/**
	 * MIN_VALUE means no bed explosion has been recorded yet.
	 */
	private static long lastBedExplosionTick = Long.MIN_VALUE;
	private static BlockPos lastBedExplosionPos = BlockPos.ZERO;
	private static boolean endDragonBootstrapped = false;
	private static LayeredPersistentData layeredPersistentData;
	/**
	 * Every thread starts with false.
	 */
	private static final ThreadLocal<Boolean> REPLACING_DEEP_SPAWN = ThreadLocal.withInitial(() -> false);

	private static final NetherSpawnEntry[] NETHER_SPAWN_REPLACEMENTS = {
			new NetherSpawnEntry(EntityType.ZOMBIFIED_PIGLIN, 96),
			new NetherSpawnEntry(EntityType.MAGMA_CUBE, 34),
			new NetherSpawnEntry(EntityType.GHAST, 26),
			new NetherSpawnEntry(EntityType.ENDERMAN, 8)
	};

	private static final NetherSpawnEntry[] FORTRESS_SPAWN_REPLACEMENTS = {
			new NetherSpawnEntry(EntityType.BLAZE, 75),
			new NetherSpawnEntry(EntityType.WITHER_SKELETON, 25)
	};

	/**
	 * This must equal the sum of the NETHER_SPAWN_REPLACEMENTS weights (96 + 34 + 26 + 8) and be
	 * updated whenever an entry changes.
	 */
	private static final int NETHER_SPAWN_WEIGHT_TOTAL = 164;
	/**
	 * This must equal the sum of the FORTRESS_SPAWN_REPLACEMENTS weights (75 + 25).
	 */
	private static final int FORTRESS_SPAWN_WEIGHT_TOTAL = 100;
	private static final int WATER_PLAYER_SCAN_RADIUS_XZ = 8;
	private static final int WATER_PLAYER_SCAN_RADIUS_Y = 6;
	private static final int BLOCK_UPDATE_FLAGS = 2;
	private static final int CHUNK_PROCESS_INTERVAL_TICKS = 5;
	private static final int CHUNK_PREPROCESS_RADIUS = 4;
	private static final int SOURCE_PREFETCH_INTERVAL_TICKS = 5;
	/**
	 * At 20 ticks per second, this is 200 ticks, or 10 seconds.
	 */
	private static final int SOURCE_PREFETCH_COOLDOWN_TICKS = 20 * 10;
	private static final int SOURCE_PREFETCH_BACKLOG_RADIUS = 4;
	private static final int MAX_BLOCKING_SOURCE_LOADS_PER_TICK = 3;
	private static final int DELAYED_LAVA_BORDER_STABILIZE_FIRST_TICKS = 10;
	private static final int DELAYED_LAVA_BORDER_STABILIZE_SECOND_TICKS = 40;
	private static final int MAX_DELAYED_LAVA_BORDER_STABILIZATIONS_PER_TICK = 8;
	private static final int INITIAL_BOOTSTRAP_RADIUS = 4;
	private static final int WATER_CASCADE_CLEANUP_BAND = 96;
	private static final int DEEP_NETHER_SPAWN_INTERVAL_TICKS = 60;
	private static final int DEEP_NETHER_SPAWN_ATTEMPTS_PER_PLAYER = 2;
	private static final int DEEP_NETHER_NEARBY_CAP = 90;
	private static final int DEEP_NETHER_MIN_SPAWN_DISTANCE = 24;
	private static final int DEEP_NETHER_MAX_SPAWN_DISTANCE = 96;
	private static final int STACKED_END_SPAWN_INTERVAL_TICKS = 60;
	private static final int STACKED_END_SPAWN_ATTEMPTS_PER_PLAYER = 3;
	private static final int STACKED_END_NEARBY_CAP = 24;
	private static final int CHUNK_SYNC_HEAL_INTERVAL_TICKS = 60;
	private static final int MAX_MIRRORED_NETHER_ENTITIES_PER_CHUNK = 0;
	private static final int WATER_CASCADE_SOURCE_SCAN_ABOVE_THRESHOLD = 512;
	/**
	 * This is 100 ticks, or 5 seconds.
	 */
	private static final int END_DRAGON_BOOTSTRAP_INTERVAL_TICKS = 20 * 5;
	private static final int END_MAIN_ISLAND_RADIUS_CHUNKS = 16;
	private static final int MIN_END_PILLAR_OBSIDIAN_HEIGHT = 18;
	private static final int END_EXIT_PORTAL_RADIUS = 4;
	private static final int END_GATEWAY_DISTANCE = 96;
	private static final int END_GATEWAY_HEIGHT_OFFSET = 74;
	private static final int END_PILLAR_SCAN_RADIUS = 176;
	private static final int END_PILLAR_CLUSTER_RADIUS = 9;
	private static final String PLAYER_CONFIGURED_STACK_SPAWN_TAG = "tectoniclayers_configured_stack_spawn_v1";
	private static final int DEFAULT_NETHER_SOURCE_HEIGHT = 256;
	private static final int DEFAULT_NETHER_THRESHOLD_Y = -80;
	private static final int DEFAULT_END_SOURCE_HEIGHT = 256;
	private static final int MAX_BIOME_SPAWN_PICK_ATTEMPTS = 8;
	/**
	 * Boolean.getBoolean is true only when the property is set to "true" in any case, so native
	 * worldgen stays on unless that value is given.
	 */
	private static final boolean NATIVE_LAYERED_WORLDGEN = !Boolean.getBoolean("tectoniclayers.forceLegacyImport");

	/**
	 * Each single call on these sets is synchronized, but a check followed by an add needs an
	 * outer lock to be atomic.
	 */
	private static final LongSet WATER_CLEANED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet NETHER_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet END_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet NETHER_IMPORT_IN_PROGRESS_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet NETHER_FULL_SOURCE_REQUIRED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet NETHER_ENTITY_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet PLAYER_EDITED_DEEP_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet LAYER_CHUNK_QUEUE_MEMO = LongSets.synchronize(new LongOpenHashSet());
	private static final Queue<Long> PRIORITY_LAYER_CHUNK_QUEUE = new ConcurrentLinkedQueue<>();
	private static final Queue<Long> LAYER_CHUNK_QUEUE = new ConcurrentLinkedQueue<>();
	private static final Queue<Runnable> SERVER_TICK_QUEUE = new ConcurrentLinkedQueue<>();
	private static final Queue<DelayedLavaBorderStabilization> DELAYED_LAVA_BORDER_STABILIZATION_QUEUE = new ConcurrentLinkedQueue<>();
	private static final Map<UUID, Long> PLAYER_PREWARM_CENTERS = new ConcurrentHashMap<>();
	private static final Map<ResourceKey<Level>, Long2LongMap> SOURCE_PREFETCH_COOLDOWNS = new ConcurrentHashMap<>();
	/**
	 * This is read once from a system property, and being volatile, later writes are visible
	 * across threads.
	 */
	private static volatile boolean DEBUG_WATER_EVAP = Boolean.getBoolean("tectoniclayers.debugWaterEvap");

	private static final Field PENDING_BLOCK_ENTITIES_FIELD = findPendingBlockEntitiesField();
	/**
	 * This starts at the per-tick maximum.
	 */
	private static int blockingSourceLoadsRemaining = MAX_BLOCKING_SOURCE_LOADS_PER_TICK;
	private static final Set<StructureStart> BAND_SHIFTED_STRUCTURE_STARTS = Collections.newSetFromMap(new WeakHashMap<>());

	private record DelayedLavaBorderStabilization(long dueGameTime, long chunkPos) {
	}

	private enum SourceImportResult {
		SUCCESS,
		NEEDS_FULL_SOURCE,
		FAILED
	}

}
