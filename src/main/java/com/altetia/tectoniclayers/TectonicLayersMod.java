/*
 * Folds the Nether and End into the Overworld as vertical bands of one tall column, then routes
 * portals, spawning, the dragon fight and commands against that column. computeStackedLayout turns
 * the active stack config and Overworld bounds into a StackedLayout, and bands() turns that into
 * BandRef records. Most Y queries go through bandForStem or bandForY, compare the answer with the
 * older layout fields, and log each disagreement once. Order matters: the constructor writes
 * tectonic.json, ServerAboutToStart rewrites Overworld bounds before levels exist, and
 * ServerStarted re-applies them and loads saved chunk state. The static sets and queues are shared
 * by handlers, the per-tick drain and chunk-future callbacks, and onServerStopping clears them.
 */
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

import com.altetia.tectoniclayers.client.TectonicLayersClient;
import com.altetia.tectoniclayers.mixin.DimensionTypeAccessor;
import com.altetia.tectoniclayers.mixin.NoiseSettingsAccessor;
import com.altetia.tectoniclayers.worldgen.LayeredChunkGenerator;
import com.altetia.tectoniclayers.worldgen.YConditional;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.saveddata.SavedData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.RegisterEvent;
import java.util.OptionalLong;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.util.Mth;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.datafixers.util.Pair;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.minecraft.core.Direction;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import net.neoforged.fml.loading.FMLPaths;

/**
 * NeoForge constructs this class with the mod event bus and container. Everything else is static,
 * so state lasts for the whole process and onServerStopping resets it for each world.
 */
@Mod(TectonicLayersMod.MOD_ID)
public final class TectonicLayersMod {
	/**
	 * The placeholder dimension keys below also use this as their namespace; the codec ids in
	 * onRegisterEvent spell the same text out literally.
	 */
	public static final String MOD_ID = "tectoniclayers";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
	/**
	 * getBelowDimensionKey returns this when the stack has no stem below the Overworld, so callers
	 * always get a non-null key to compare against.
	 */
	private static final ResourceKey<Level> ABSENT_BELOW_DIMENSION_KEY =
			ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(MOD_ID, "absent_below"));
	/**
	 * The upper counterpart, returned by getAboveDimensionKey when no stem sits above the
	 * Overworld band.
	 */
	private static final ResourceKey<Level> ABSENT_ABOVE_DIMENSION_KEY =
			ResourceKey.create(Registries.DIMENSION, ResourceLocation.fromNamespaceAndPath(MOD_ID, "absent_above"));

	/**
	 * Set in onServerStarted from the live Nether level's generator and read through the public
	 * getter. It stays null when that level is missing and onServerStopping does not clear it.
	 */
	private static BiomeSource cachedRealNetherBiomeSource;
	private static BiomeSource cachedRealEndBiomeSource;
    /**
     * Volatile, so any thread sees one whole snapshot. Only reloadActiveStackConfig replaces it,
     * and every band query reads it without locking.
     */
    private static volatile StackConfigStore.StackConfigData activeStackConfig = StackConfigStore.StackConfigData.defaultData();
	/**
	 * Null before ServerAboutToStart and after ServerStopping. While it is null, layout
	 * computation uses the 256-block fallback heights and bands() reports a source min Y of 0.
	 */
	private static MinecraftServer currentServer;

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
        /**
         * For a band with maxYExclusive 576 this gives 575. Most search code clamps against this
         * inclusive value.
         */
        public int maxYInclusive() {
            return maxYExclusive - 1;
        }

        /**
         * Half-open test: with minY -320 and maxYExclusive -64, rows -320 and -65 are inside and
         * -64 is not.
         */
        public boolean containsY(int blockY) {
            return blockY >= minY && blockY < maxYExclusive;
        }
    }

	/**
	 * One candidate mob type with its integer weight, used by the cumulative weighted rolls in
	 * pickNetherReplacement and pickFortressReplacement.
	 */
	private record NetherSpawnEntry(EntityType<? extends Mob> type, int weight) {
	}

	/**
	 * Volatile cache of the computed layout. reloadActiveStackConfig sets it eagerly, and
	 * activeStackedLayout fills it lazily when it is still null.
	 */
	private static volatile StackedLayout cachedActiveLayout;

    /**
     * Keys of parity warnings already logged, each built from a category plus a stem id or Y.
     * onServerStopping does not clear it, so each key warns at most once per process.
     */
    private static final Set<String> BANDREF_PARITY_LOGGED = ConcurrentHashMap.newKeySet();

	/**
	 * Maps the configured lower stem to the dimension key with the same location. With no lower
	 * stem it returns the placeholder key instead of null.
	 */
	public static ResourceKey<Level> getBelowDimensionKey() {
		ResourceKey<LevelStem> stem = configuredBelowStemOrNull();
		return stem != null ? ResourceKey.create(Registries.DIMENSION, stem.location()) : ABSENT_BELOW_DIMENSION_KEY;
	}

	public static ResourceKey<Level> getAboveDimensionKey() {
		ResourceKey<LevelStem> stem = configuredAboveStemOrNull();
		return stem != null ? ResourceKey.create(Registries.DIMENSION, stem.location()) : ABSENT_ABOVE_DIMENSION_KEY;
	}

	/**
	 * Returns the current snapshot. reloadActiveStackConfig replaces the object, so callers should
	 * re-read it rather than keep it across a reload.
	 */
	public static StackConfigStore.StackConfigData getActiveStackConfig() {
		return activeStackConfig;
	}

	/**
	 * Delegates to StackConfigStore; the OrNull variants below are the ones used to detect a
	 * missing band.
	 */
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

	/**
	 * The answer comes from bandForStem. StackConfigStore.containsStem is consulted only for the
	 * parity warning in hasStemBand.
	 */
	public static boolean hasNetherLayer() {
		return hasStemBand(LevelStem.NETHER, "has-nether");
	}

	public static boolean hasEndLayer() {
		return hasStemBand(LevelStem.END, "has-end");
	}

	public static boolean isStemInLowerBand(ResourceKey<LevelStem> stem) {
		// A null stem is never in a band, and the parity check is skipped for it.
		if (stem == null) return false;
		// Legacy answer: the stem equals the configured below stem. It is only compared and
		// logged, never returned.
		boolean legacy = stem.equals(configuredBelowStemOrNull());
		BandRef owBand = bandForStem(LevelStem.OVERWORLD);
		BandRef stemBand = bandForStem(stem);
		// A band counts as lower when its whole range ends below the Overworld band's first row.
		// Example: Nether -320..-65 against Overworld -64..319 gives -65 < -64, so true.
		boolean viaBandRef = owBand != null && stemBand != null && stemBand.maxYInclusive() < owBand.minY();
		// The warning fires once per stem when the two answers differ; the BandRef answer is
		// returned either way.
		if (legacy != viaBandRef
				&& BANDREF_PARITY_LOGGED.add("lower|" + stem.location())) {
			LOGGER.warn("Parity mismatch (lower band) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
		}
		return viaBandRef;
	}

	public static boolean isStemInUpperBand(ResourceKey<LevelStem> stem) {
		if (stem == null) return false;
		// Legacy answer for comparison only: the stem equals the configured above stem.
		boolean legacy = stem.equals(configuredAboveStemOrNull());
		BandRef owBand = bandForStem(LevelStem.OVERWORLD);
		BandRef stemBand = bandForStem(stem);
		// A band counts as upper when it starts above the Overworld's inclusive top. Example: an
		// End band starting at 320 over an Overworld ending at 319 gives 320 > 319.
		boolean viaBandRef = owBand != null && stemBand != null && stemBand.minY() > owBand.maxYInclusive();
		if (legacy != viaBandRef
				&& BANDREF_PARITY_LOGGED.add("upper|" + stem.location())) {
			LOGGER.warn("Parity mismatch (upper band) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
		}
		return viaBandRef;
	}

	/**
	 * Shared by hasNetherLayer and hasEndLayer. A stem has a layer when bands() lists it, which
	 * requires it to be the layout's lower or upper stem.
	 */
	private static boolean hasStemBand(ResourceKey<LevelStem> stem, String parityKey) {
		boolean legacy = StackConfigStore.containsStem(activeStackConfig, stem);
		boolean viaBandRef = bandForStem(stem) != null;
		// The parityKey argument keeps these warnings apart from the lower- and upper-band ones,
		// and a null stem skips logging.
		if (legacy != viaBandRef
				&& stem != null
				&& BANDREF_PARITY_LOGGED.add(parityKey + "|" + stem.location())) {
			LOGGER.warn("Parity mismatch (has band) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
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
		// Explicit modes win: ISLANDS means no cave connection and CAVES forces one. Any other
		// stored text, or no entry, falls through to the id heuristic. So an Overworld above a
		// stem whose id contains "end" gets no caves under AUTO.
		String mode = configuredConnectionMode(upper, lower);
		if ("ISLANDS".equals(mode)) return false;
		if ("CAVES".equals(mode)) return true;
		return !looksLikeVoidStem(upper) && !looksLikeVoidStem(lower);
	}

	public static String configuredConnectionMode(ResourceKey<LevelStem> upper, ResourceKey<LevelStem> lower) {
		// When either side is missing the pair cannot be configured, so it reports AUTO without
		// looking up the map.
		if (upper == null || lower == null) return "AUTO";
		// The boundary-mode map is keyed by StackConfigStore.connectionKey of both ids, in the
		// upper-then-lower order the caller passes.
		String key = StackConfigStore.connectionKey(upper.location().toString(), lower.location().toString());
		String mode = activeStackConfig.boundaryModes().get(key);
		return mode == null ? "AUTO" : mode;
	}

	private static boolean looksLikeVoidStem(ResourceKey<LevelStem> stem) {
		if (stem == null) return false;
		// The vanilla End key is matched by identity before any text test.
		if (stem == LevelStem.END) return true;
		// The text test runs on the full namespaced id lowercased with Locale.ROOT, so
		// "minecraft:the_end" matches "end" and the namespace text counts too.
		String path = stem.location().toString().toLowerCase(Locale.ROOT);
		return path.contains("end")
				|| path.contains("aether")
				|| path.contains("void")
				|| path.contains("sky");
	}

	public static ResourceKey<Level> getDimensionKeyForStem(ResourceKey<LevelStem> stem) {
		// Converts a stem key into a dimension key by reusing its location; null stays null.
		return stem == null ? null : ResourceKey.create(Registries.DIMENSION, stem.location());
	}

	public static ResourceKey<Level> getNetherDimensionKey() {
		// Null when no Nether band exists. The portal and dimension-change handlers compare event
		// keys with ==, so a null here never matches.
		return hasNetherLayer() ? getDimensionKeyForStem(LevelStem.NETHER) : null;
	}

	public static ResourceKey<Level> getEndDimensionKey() {
		return hasEndLayer() ? getDimensionKeyForStem(LevelStem.END) : null;
	}

	private static void reloadActiveStackConfig() {
		// Reads the stack chosen for the next world from StackConfigStore, so it relies on
		// StackConfigStore.load having run in the constructor.
		activeStackConfig = StackConfigStore.selectedForNextWorld();
		// This has to follow the assignment above, because activeOverworldMinY and
		// activeOverworldMaxY read the new config's overrides. currentServer decides whether real
		// source heights or the 256 defaults are used.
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
		// A stack-level override beats the common config value.
		Integer override = activeStackConfig.overworldMinYOverride();
		return override != null ? override : TectonicLayersConfig.configuredOverworldMinY();
	}

	private static int activeOverworldMaxY() {
		// The result is passed to computeStackedLayout as the exclusive top, so an override of 320
		// makes 319 the last Overworld row.
		Integer override = activeStackConfig.overworldMaxYOverride();
		return override != null ? override : TectonicLayersConfig.configuredOverworldMaxY();
	}

	private static int fallbackSourceHeight(ResourceKey<LevelStem> stem) {
		// Both the End and other stems fall back to a 256-block source height.
		if (stem == LevelStem.END) return DEFAULT_END_SOURCE_HEIGHT;
		return DEFAULT_NETHER_SOURCE_HEIGHT;
	}

	private static StackedLayout computeStackedLayout(
			MinecraftServer server,
			StackConfigStore.StackConfigData config,
			int overworldMinY,
			int overworldMaxYExclusive
	) {
		// The layout holds at most one stem below and one above the Overworld, both taken from
		// StackConfigStore.
		ResourceKey<LevelStem> lowerStem = StackConfigStore.stemBelowOverworldOrNull(config);
		ResourceKey<LevelStem> upperStem = StackConfigStore.stemAboveOverworldOrNull(config);
		// A missing stem adds height 0. A present one uses the source dimension height from
		// effectiveSourceHeight, or 256 when no server is available.
		int lowerHeight = lowerStem == null
				? 0
				: effectiveSourceHeight(server, lowerStem, fallbackSourceHeight(lowerStem));
		int upperHeight = upperStem == null
				? 0
				: effectiveSourceHeight(server, upperStem, fallbackSourceHeight(upperStem));
		// Missing bands get inverted sentinel ranges (min Integer.MAX_VALUE, max
		// Integer.MIN_VALUE), so any containment test on them fails.
		int lowerMinY = lowerStem == null ? Integer.MAX_VALUE : overworldMinY - lowerHeight;
		int lowerMaxY = lowerStem == null ? Integer.MIN_VALUE : overworldMinY - 1;
		// Example with Overworld -64 up to 320 exclusive and 256-high Nether below and End above:
		// lower band -320..-65, upper band 320..575.
		int upperMinY = upperStem == null ? Integer.MAX_VALUE : overworldMaxYExclusive;
		int upperMaxY = upperStem == null ? Integer.MIN_VALUE : overworldMaxYExclusive + upperHeight - 1;
		// The physical range covers the exact source heights on both sides of the overworld.
		int worldMinY = lowerStem == null ? overworldMinY : lowerMinY;
		// Continuing that example: the world runs from -320 up to 576 exclusive, a height of 896.
		int worldMaxYExclusive = upperStem == null ? overworldMaxYExclusive : upperMaxY + 1;
		// The floor of 16 keeps at least one section even if the range comes out degenerate.
		int worldHeight = Math.max(16, worldMaxYExclusive - worldMinY);
		// Pad the height to whole sections; any upper band absorbs the extra rows.
		int paddedWorldHeight = roundUpToSection(worldHeight);
		// Example: an upper source 250 high gives upperMaxY 569, a world top of 570 and a height
		// of 890. Padding to 896 moves the top to 576 and the upper band's end to 575. Without an
		// upper band the extra rows belong to no band.
		if (paddedWorldHeight != worldHeight) {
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
		// Rounds up to a multiple of 16: 890 becomes 905 / 16 = 56, times 16 = 896, and exact
		// multiples stay the same. Inputs here are at least 16, so truncating division never meets
		// a negative value.
		return (value + 15) / 16 * 16;
	}

	private static StackedLayout activeStackedLayout() {
		StackedLayout layout = cachedActiveLayout;
		// If two threads find the cache empty at once, both compute a layout and the later write
		// stays.
		if (layout == null) {
			layout = computeStackedLayout(currentServer, activeStackConfig, activeOverworldMinY(), activeOverworldMaxY());
			cachedActiveLayout = layout;
		}
		return layout;
	}

	private static int activeStackedWorldMinY() {
		// These accessors read the cached layout and compute it first if nothing is cached yet.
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

    /**
     * Weak keys let an unloaded dragon be collected even if no leave event removes it.
     * onEntityJoin adds Overworld dragons and onEntityLeave removes them; the set has no
     * synchronization of its own.
     */
    private static final Set<EnderDragon> ACTIVE_DRAGONS = Collections.newSetFromMap(new WeakHashMap<>());
	public static Set<EnderDragon> getActiveDragons() { return ACTIVE_DRAGONS; }

	/**
	 * Captured at ServerAboutToStart and nulled at stop. getLookupProvider falls back to it when
	 * no provider has been set.
	 */
	private static RegistryAccess registryAccess;
	private static HolderLookup.Provider lookupProvider;
	/**
	 * The seed and its captured flag are both volatile. getWorldSeed reports empty until the flag
	 * is true, so a seed of zero is never mistaken for "not captured".
	 */
	private static volatile long worldSeed;
	private static volatile boolean worldSeedCaptured;
	/**
	 * Set only through the public setters; onServerStopping nulls both.
	 */
	private static BiomeSource netherBiomeSource;
	private static BiomeSource endBiomeSource;
    /**
     * These counters only number the log lines of dragon spawn attempts and bootstrap calls.
     */
    private static int stackedEndDragonSpawnAttempts = 0;
	private static int stackedEndBootstrapCalls = 0;
    /**
     * Together with lastBedExplosionPos this suppresses a second bed explosion in the same game
     * tick within 3 blocks. Long.MIN_VALUE never equals a real game time.
     */
    private static long lastBedExplosionTick = Long.MIN_VALUE;
	private static BlockPos lastBedExplosionPos = BlockPos.ZERO;
	/**
	 * Once true, bootstrapStackedEndFight stops spawning dragons. It is copied into
	 * LayeredPersistentData, and the respawndragon command and server stop reset it.
	 */
	private static boolean endDragonBootstrapped = false;
	/**
	 * Loaded in onServerStarted. markLayeredPersistentDataDirty does nothing while it is null.
	 */
	private static LayeredPersistentData layeredPersistentData;
	private static final ThreadLocal<Boolean> REPLACING_DEEP_SPAWN = ThreadLocal.withInitial(() -> false);

	/**
	 * Weights sum to 164, the roll bound NETHER_SPAWN_WEIGHT_TOTAL used by pickNetherReplacement;
	 * changing one means changing the other.
	 */
	private static final NetherSpawnEntry[] NETHER_SPAWN_REPLACEMENTS = {
			new NetherSpawnEntry(EntityType.ZOMBIFIED_PIGLIN, 96),
			new NetherSpawnEntry(EntityType.MAGMA_CUBE, 34),
			new NetherSpawnEntry(EntityType.GHAST, 26),
			new NetherSpawnEntry(EntityType.ENDERMAN, 8)
	};

    /**
     * Weights sum to 100, which matches the FORTRESS_SPAWN_WEIGHT_TOTAL roll bound in
     * pickFortressReplacement; changing them means changing that bound too.
     */
    private static final NetherSpawnEntry[] FORTRESS_SPAWN_REPLACEMENTS = new NetherSpawnEntry[]{
        new NetherSpawnEntry(EntityType.BLAZE, 75),
        new NetherSpawnEntry(EntityType.WITHER_SKELETON, 25)
    };

	private static final int NETHER_SPAWN_WEIGHT_TOTAL = 164;
	private static final int FORTRESS_SPAWN_WEIGHT_TOTAL = 100;
	private static final int WATER_PLAYER_SCAN_RADIUS_XZ = 8;
	private static final int WATER_PLAYER_SCAN_RADIUS_Y = 6;
	private static final int BLOCK_UPDATE_FLAGS = 2;
	private static final int CHUNK_PROCESS_INTERVAL_TICKS = 5;
	private static final int CHUNK_PREPROCESS_RADIUS = 4;
	/**
	 * Source prefetch runs on server ticks divisible by 5.
	 */
	private static final int SOURCE_PREFETCH_INTERVAL_TICKS = 5;
	/**
	 * 20 * 10 = 200 ticks: a source chunk is requested again only after this many game ticks of
	 * its own dimension.
	 */
	private static final int SOURCE_PREFETCH_COOLDOWN_TICKS = 20 * 10;
	/**
	 * Prefetch radius in chunks used when the normal layer queue still holds work.
	 */
	private static final int SOURCE_PREFETCH_BACKLOG_RADIUS = 4;
	/**
	 * Caps the source chunk loads that may be started per tick; onServerTick resets it first
	 * thing.
	 */
	private static final int MAX_BLOCKING_SOURCE_LOADS_PER_TICK = 3;
	/**
	 * Imported lava borders are re-checked 10 and again 40 game ticks after an import.
	 */
	private static final int DELAYED_LAVA_BORDER_STABILIZE_FIRST_TICKS = 10;
	private static final int DELAYED_LAVA_BORDER_STABILIZE_SECOND_TICKS = 40;
	/**
	 * At most 8 due lava re-checks are handled per tick.
	 */
	private static final int MAX_DELAYED_LAVA_BORDER_STABILIZATIONS_PER_TICK = 8;
	/**
	 * Chunk radius of the legacy startup bootstrap around world spawn.
	 */
	private static final int INITIAL_BOOTSTRAP_RADIUS = 4;
	/**
	 * For columns without a deep leak, water cleanup reaches at most 96 rows above the Nether
	 * threshold.
	 */
	private static final int WATER_CASCADE_CLEANUP_BAND = 96;
	/**
	 * Deep band mob spawning runs when Overworld game time is a multiple of 60.
	 */
	private static final int DEEP_NETHER_SPAWN_INTERVAL_TICKS = 60;
	private static final int DEEP_NETHER_SPAWN_ATTEMPTS_PER_PLAYER = 2;
	/**
	 * The cap counts live monster-category mobs in a 64-block cube around each player.
	 */
	private static final int DEEP_NETHER_NEARBY_CAP = 90;
	/**
	 * Spawn points are 24 to 96 blocks out horizontally and must also be at least 24 blocks from
	 * every player.
	 */
	private static final int DEEP_NETHER_MIN_SPAWN_DISTANCE = 24;
	private static final int DEEP_NETHER_MAX_SPAWN_DISTANCE = 96;
	private static final int STACKED_END_SPAWN_INTERVAL_TICKS = 60;
	private static final int STACKED_END_SPAWN_ATTEMPTS_PER_PLAYER = 3;
	private static final int STACKED_END_NEARBY_CAP = 24;
	/**
	 * Each player's 3x3 chunk neighbourhood is re-checked when that player's own tickCount is a
	 * multiple of 60.
	 */
	private static final int CHUNK_SYNC_HEAL_INTERVAL_TICKS = 60;
	private static final int MAX_MIRRORED_NETHER_ENTITIES_PER_CHUNK = 0;
	/**
	 * Water sources are looked for up to 512 rows above the threshold, further bounded by the End
	 * band and build height.
	 */
	private static final int WATER_CASCADE_SOURCE_SCAN_ABOVE_THRESHOLD = 512;
	private static final int END_DRAGON_BOOTSTRAP_INTERVAL_TICKS = 20 * 5;
	private static final int END_MAIN_ISLAND_RADIUS_CHUNKS = 16;
	private static final int MIN_END_PILLAR_OBSIDIAN_HEIGHT = 18;
	/**
	 * Radius of the exit portal footprint built in buildStackedEndExitPortal.
	 */
	private static final int END_EXIT_PORTAL_RADIUS = 4;
	/**
	 * The gateway sits 96 blocks east of and 74 blocks above the exit portal centre.
	 */
	private static final int END_GATEWAY_DISTANCE = 96;
	private static final int END_GATEWAY_HEIGHT_OFFSET = 74;
	/**
	 * During End import, only bedrock within 176 blocks of x = z = 0 is considered as a crystal
	 * spot.
	 */
	private static final int END_PILLAR_SCAN_RADIUS = 176;
	private static final int END_PILLAR_CLUSTER_RADIUS = 9;
	/**
	 * Flag in each player's persistent data; once set, the configured stack spawn is never
	 * scheduled for that player again.
	 */
	private static final String PLAYER_CONFIGURED_STACK_SPAWN_TAG = "tectoniclayers_configured_stack_spawn_v1";
	private static final int DEFAULT_NETHER_SOURCE_HEIGHT = 256;
	/**
	 * effectiveNetherLayerThresholdY treats this configured value as "not set"; any other
	 * configured value is used as given.
	 */
	private static final int DEFAULT_NETHER_THRESHOLD_Y = -80;
	private static final int DEFAULT_END_SOURCE_HEIGHT = 256;
	/**
	 * Each biome pick makes up to 8 weighted draws before giving up.
	 */
	private static final int MAX_BIOME_SPAWN_PICK_ATTEMPTS = 8;
    /**
     * Read once at class load from a JVM system property; here it only appears in the status
     * command output.
     */
    private static final boolean NATIVE_LAYERED_WORLDGEN = !Boolean.getBoolean("tectoniclayers.forceLegacyImport");

    /**
     * Every chunk set is keyed by ChunkPos.toLong and wrapped by LongSets.synchronize, so single
     * operations are atomic. Several callers use the add() or remove() return value as a claim.
     */
    private static final LongSet WATER_CLEANED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    /**
     * Chunks whose Nether content counts as imported. markChunkPlayerEdited also adds here, so
     * edited chunks are never reimported.
     */
    private static final LongSet NETHER_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet END_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	/**
	 * Claim that stops a second Nether import of a chunk while a source load is pending. Every
	 * exit path of the import removes it.
	 */
	private static final LongSet NETHER_IMPORT_IN_PROGRESS_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	/**
	 * Chunks whose partial source lacked block-entity data. netherSourceChunkStatus asks for FULL
	 * for these until an import succeeds.
	 */
	private static final LongSet NETHER_FULL_SOURCE_REQUIRED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet NETHER_ENTITY_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    /**
     * Chunks with player edits at or below threshold + 16. Layer processing leaves them alone, and
     * the set is persisted.
     */
    private static final LongSet PLAYER_EDITED_DEEP_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	/**
	 * Tracks membership of both queues so a chunk waits only once. processQueuedLayerChunks
	 * removes the entry when it polls the chunk.
	 */
	private static final LongSet LAYER_CHUNK_QUEUE_MEMO = LongSets.synchronize(new LongOpenHashSet());
	/**
	 * Drained before LAYER_CHUNK_QUEUE; chunks that need a full source are sent here.
	 */
	private static final Queue<Long> PRIORITY_LAYER_CHUNK_QUEUE = new ConcurrentLinkedQueue<>();
	private static final Queue<Long> LAYER_CHUNK_QUEUE = new ConcurrentLinkedQueue<>();
	/**
	 * Work handed to the server thread. onServerTick drains it first, up to the per-tick task
	 * limit; chunk-future callbacks and initial stack spawns add to it.
	 */
	private static final Queue<Runnable> SERVER_TICK_QUEUE = new ConcurrentLinkedQueue<>();
	/**
	 * FIFO of lava re-checks; processing stops at the first entry that is not yet due.
	 */
	private static final Queue<DelayedLavaBorderStabilization> DELAYED_LAVA_BORDER_STABILIZATION_QUEUE = new ConcurrentLinkedQueue<>();
	private static final Map<UUID, Long> PLAYER_PREWARM_CENTERS = new ConcurrentHashMap<>();
    /**
     * Per source dimension, maps a chunk to the game time of its last prefetch.
     * claimSourcePrefetch locks each inner map on itself.
     */
    private static final Map<ResourceKey<Level>, Long2LongMap> SOURCE_PREFETCH_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Starts from a system property and is then toggled by the debug waterevap command; it turns
     * on per-column evaporation logging.
     */
    private static volatile boolean DEBUG_WATER_EVAP = Boolean.getBoolean("tectoniclayers.debugWaterEvap");

	/**
	 * Resolved once at class load by reflection. When it is null, clearImportedBlockEntity only
	 * removes the live block entity.
	 */
	private static final Field PENDING_BLOCK_ENTITIES_FIELD = findPendingBlockEntitiesField();
	/**
	 * Reset to 3 each tick and decremented by tryConsumeBlockingSourceLoad and the prefetch
	 * helpers.
	 */
	private static int blockingSourceLoadsRemaining = MAX_BLOCKING_SOURCE_LOADS_PER_TICK;
    /**
     * Structure starts that were shifted onto a stacked band; held weakly.
     */
    private static final Set<StructureStart> BAND_SHIFTED_STRUCTURE_STARTS =
            Collections.newSetFromMap(new WeakHashMap<>());

  /**
   * One lava re-check: the Overworld game time at which it becomes due and the packed chunk
   * position.
   */
  private record DelayedLavaBorderStabilization(long dueGameTime, long chunkPos) {}

    /**
     * SUCCESS marks the chunk imported. NEEDS_FULL_SOURCE asks for a FULL-status source and a
     * priority retry. FAILED only releases the in-progress claim.
     */
    private enum SourceImportResult {
        SUCCESS,
        NEEDS_FULL_SOURCE,
        FAILED
    }

    /**
     * Band kind as seen by gameplay code. Rows outside every band, and unknown stems, map to
     * OVERWORLD.
     */
    public enum StackedBand {
        NETHER,
        OVERWORLD,
        END
    }

    /**
     * Missing stems keep null keys and the sentinel bounds from computeStackedLayout.
     * overworldMaxY here is inclusive, although the computation receives an exclusive top.
     */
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
            // For the default example 576 - (-320) = 896, which padding keeps a multiple of 16.
            return worldMaxYExclusive - worldMinY;
        }

        int bandMin(ResourceKey<LevelStem> stem) {
            // Null stems, and stems that are neither the Overworld nor a layout stem, get
            // Integer.MAX_VALUE, so no min test matches them. The Overworld is matched by identity
            // and the others with equals.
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
            // Mirror of bandMin, with Integer.MIN_VALUE as the no-band value.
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

    /** Current stacked bands, top layer first. Absent source stems are omitted. */
    public static List<BandRef> bands() {
        // The list is rebuilt on every call, and bandForY and bandForStem call this each time.
        // Every band query therefore pays for a new list and up to three level lookups.
        StackedLayout layout = activeStackedLayout();
        // The Overworld level supplies the sources' real min Y. Without a running server the
        // source min Y is reported as 0.
        ServerLevel overworld = currentServer == null ? null : currentServer.getLevel(Level.OVERWORLD);
        List<BandRef> refs = new ArrayList<>(3);
        // The upper band goes first so the list runs top to bottom. Its nativeHeight is the source
        // height before section padding, so it can be smaller than maxYExclusive - minY.
        if (layout.upperStem() != null) {
            refs.add(new BandRef(
                    layout.upperStem(),
                    layout.upperMinY(),
                    layout.upperMaxY() + 1,
                    effectiveSourceMinY(overworld, layout.upperStem(), 0),
                    layout.upperHeight()));
        }
        // The Overworld band is always present. For -64..319 its height is 319 - (-64) + 1 = 384,
        // and its nativeMinY is the configured or overridden floor.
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
        // Returned immutable, so callers cannot change the shared answer.
        return List.copyOf(refs);
    }

    /** The stacked band containing {@code blockY}, or {@code null} outside every content band. */
    public static BandRef bandForY(int blockY) {
        // Bands never overlap, so the first hit is the only one. Padding rows and rows outside the
        // world give null.
        for (BandRef band : bands()) {
            if (band.containsY(blockY)) {
                return band;
            }
        }
        return null;
    }

    /** The stacked band of a source stem, or {@code null} when that stem is absent. */
    public static BandRef bandForStem(ResourceKey<LevelStem> stemKey) {
        // Stems are compared with equals here, while several callers compare stem keys with ==.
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
        // With the Overworld band ending at 319, only Y 320 and above returns true. The Overworld
        // band is always listed, so the null branch never decides the result.
        BandRef overworld = bandForStem(LevelStem.OVERWORLD);
        return overworld != null && blockY > overworld.maxYInclusive();
    }

    public static void markBandShiftedStructureStart(StructureStart start) {
        // Null is ignored, which keeps isBandShiftedStructureStart(null) false without a lookup.
        if (start != null) {
            BAND_SHIFTED_STRUCTURE_STARTS.add(start);
        }
    }

    public static boolean isBandShiftedStructureStart(StructureStart start) {
        return start != null && BAND_SHIFTED_STRUCTURE_STARTS.contains(start);
    }

    public TectonicLayersMod(IEventBus modEventBus, ModContainer modContainer) {
        // The stack store is loaded first because refreshTectonicHeightConfig reads the selected
        // stack to size tectonic.json before any world exists.
        StackConfigStore.load();
        refreshTectonicHeightConfig();
        // Registering the spec later fires ModConfigEvent.Loading, which rewrites tectonic.json
        // using the common config values.
        modContainer.registerConfig(ModConfig.Type.COMMON, TectonicLayersConfig.SPEC);
        modEventBus.addListener(TectonicLayersMod::onModConfigLoading);
        modEventBus.addListener(TectonicLayersMod::onRegisterEvent);
        // The config screen is registered only on a physical client.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            TectonicLayersClient.registerConfigScreen(modContainer);
        }
        // Registers the class itself, so only its static @SubscribeEvent methods receive game
        // events.
        NeoForge.EVENT_BUS.register(TectonicLayersMod.class);
        LOGGER.info("Tectonic Layers loaded. Tectonic-owned Overworld floor and vertical Nether portal redirect are active.");
    }
    
    private static void onModConfigLoading(final ModConfigEvent.Loading event) {
        // The identity check on the spec filters out loading events for other mods' configs.
        if (event.getConfig().getSpec() == TectonicLayersConfig.SPEC) {
            prepareTectonicHeightConfig();
        }
    }

    @SubscribeEvent
    public static void onServerAboutToStart(ServerAboutToStartEvent event) {
        // Order matters: capture the server and seed, then reload the stack so the layout can read
        // real source heights from the server registry, then rewrite Overworld bounds before any
        // level is built from them.
        currentServer = event.getServer();
        registryAccess = event.getServer().registryAccess();
        lookupProvider = registryAccess;
        worldSeed = event.getServer().getWorldData().worldGenOptions().seed();
        // The flag is written after the seed, and getWorldSeed reads the flag first. Once it
        // reports a seed, that seed is the one written here.
        worldSeedCaptured = true;
        reloadActiveStackConfig();
        applyRuntimeOverworldHeightOverrides(event.getServer());
    }

    /**
     * Runs before the levels are created. Mutates the Overworld's DimensionType and, for
     * noise-based generators, its NoiseSettings in place so they use the stacked world's bounds.
     */
    private static void applyRuntimeOverworldHeightOverrides(MinecraftServer server) {
        // Looks up the Overworld stem in the server's registry; if the entry is missing, vanilla
        // bounds stay and only a warning is logged.
        LevelStem overworldStem = server.registryAccess()
                .registryOrThrow(Registries.LEVEL_STEM)
                .get(LevelStem.OVERWORLD);
        if (overworldStem == null) {
            LOGGER.warn("Skipping runtime overworld height override: LevelStem.OVERWORLD missing from registry.");
            return;
        }

        // All three come from the layout just recomputed, for example min -320 and height 896 for
        // the default stack.
        int worldMinY = activeStackedWorldMinY();
        int worldMaxYExclusive = activeStackedWorldMaxYExclusive();
        int worldHeight = activeStackedWorldHeight();

        // The DimensionType is changed in place through the mixin accessor. Every holder of this
        // same instance, including any other stem sharing it, sees the new bounds.
        DimensionType dimensionType = overworldStem.type().value();
        ((DimensionTypeAccessor) (Object) dimensionType).setMinY(worldMinY);
        ((DimensionTypeAccessor) (Object) dimensionType).setHeight(worldHeight);
        ((DimensionTypeAccessor) (Object) dimensionType).setLogicalHeight(worldHeight);
        // The identity hash is logged so onServerStarted's log can confirm the live level holds
        // the same changed object.
        int mutatedDimensionTypeIdentity = System.identityHashCode(dimensionType);

        NoiseSettings noiseSettings = null;
        // Only noise-based generators carry NoiseSettings. Other generators keep their own
        // heights, and the log prints "unavailable".
        if (overworldStem.generator() instanceof NoiseBasedChunkGenerator generator) {
            Holder<NoiseGeneratorSettings> settingsHolder = generator.generatorSettings();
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
        // Public entry for rebuilding tectonic.json; it does the same work as the config-loading
        // path.
        prepareTectonicHeightConfig();
    }

    public static void onRegisterEvent(RegisterEvent event) {
        // Called once per registry. The two key checks register the density-function codec and the
        // chunk-generator codec under the tectoniclayers namespace.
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
        // currentServer is set again so later code works even if the about-to-start handler did
        // not run for this server.
        currentServer = server;

        // Capture the real Nether biome source
        ServerLevel realNether = server.getLevel(Level.NETHER);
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

        // Without an Overworld level nothing below can run, and persistent data stays unloaded.
        if (overworld == null) return;

        // Reloaded now that every level exists, so the layout is recomputed against this server's
        // registries.
        reloadActiveStackConfig();
        // Re-applies the bounds to whatever DimensionType and noise settings the live level
        // actually holds, in case these are different objects from the registry entry changed
        // earlier.
        applyRuntimeBoundsToLiveOverworld(overworld);

        // Stored under the Overworld data name "tectoniclayers_layers". computeIfAbsent either
        // loads the saved file or builds a fresh instance.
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

        // shouldRunLegacyLayerImport returns false, so startup takes the else branch and only
        // logs.
        if (shouldRunLegacyLayerImport()) {
            ChunkPos spawn = new ChunkPos(overworld.getSharedSpawnPos());
            enqueueChunkDiskAround(spawn, INITIAL_BOOTSTRAP_RADIUS);
            LOGGER.info("Queued initial deep-layer bootstrap around spawn with radius {} chunks.", INITIAL_BOOTSTRAP_RADIUS);
        } else {
            LOGGER.info("Native layered worldgen test active; legacy chunk import bootstrap is disabled.");
        }
    }

    private static void applyRuntimeBoundsToLiveOverworld(ServerLevel overworld) {
        // Same change as applyRuntimeOverworldHeightOverrides, applied to the live level's
        // objects. It must run after reloadActiveStackConfig so the bounds match the current
        // layout.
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
     * periodic stacked-End, Nether band mob and persistence tasks.
     */
    @SubscribeEvent
    public static void onServerTick(ServerTickEvent.Post event) {
        // Reset first so this tick's queued tasks and chunk work share a fresh budget of 3 loads.
        resetBlockingSourceLoadBudget();
        // One limit bounds both the task drain and the chunk queue, so up to twice this many units
        // can run per tick.
        int limit = TectonicLayersConfig.maxLayerTasksPerServerTick();
        // Stops early once the queue is empty; tasks added during the drain can still run in this
        // same loop.
        for (int i = 0; i < limit && !SERVER_TICK_QUEUE.isEmpty(); i++) {
            Runnable task = SERVER_TICK_QUEUE.poll();
            if (task != null) {
                task.run();
            }
        }
        // Returns at once while legacy import is off.
        processQueuedLayerChunks(event.getServer(), limit);
        processDelayedLavaBorderStabilizations(event.getServer());
        // Prefetch runs after the drains because it backs off whenever either queue still has
        // work.
        prefetchSourceChunksAroundLayerPlayers(event.getServer());
        ServerLevel overworld = event.getServer().getLevel(Level.OVERWORLD);
        // These use Overworld game time: every 40 ticks for the fight and every 60 for End and
        // Nether band mobs, so all run on ticks divisible by 120.
        if (overworld != null && hasEndLayer() && overworld.getGameTime() % 40L == 0L) {
            // The End fight check runs every 40 ticks; bootstrapStackedEndFight decides whether a
            // dragon is needed.
            bootstrapStackedEndFight(overworld);
        }
        if (overworld != null && hasEndLayer() && overworld.getGameTime() % STACKED_END_SPAWN_INTERVAL_TICKS == 0L) {
            spawnStackedEndMobs(overworld);
        }
        if (overworld != null && hasNetherLayer() && overworld.getGameTime() % DEEP_NETHER_SPAWN_INTERVAL_TICKS == 0L) {
            spawnDeepNetherMobs(overworld);
        }
        // Uses the server tick count, not game time: every 200 server ticks the static chunk state
        // is copied into the saved data and flagged for saving.
        if (layeredPersistentData != null && event.getServer().getTickCount() % 200 == 0) {
            markLayeredPersistentDataDirty();
        }
    }

    private static void resetBlockingSourceLoadBudget() {
        // Called once per tick before any load is attempted.
        blockingSourceLoadsRemaining = MAX_BLOCKING_SOURCE_LOADS_PER_TICK;
    }

    private static boolean tryConsumeBlockingSourceLoad() {
        // The check and the decrement happen in one step; false tells the caller to defer its
        // load.
        if (blockingSourceLoadsRemaining <= 0) {
            return false;
        }
        blockingSourceLoadsRemaining--;
        return true;
    }

    private static void enqueueChunkForLayerProcessing(long packed) {
        enqueueChunkForLayerProcessing(packed, false);
    }

    private static void enqueueChunkForLayerProcessing(long packed, boolean priority) {
        // The memo's add result decides enqueueing, so a chunk already waiting in either queue is
        // not added again and its priority does not change.
        if (LAYER_CHUNK_QUEUE_MEMO.add(packed)) {
            if (priority) {
                PRIORITY_LAYER_CHUNK_QUEUE.add(packed);
            } else {
                LAYER_CHUNK_QUEUE.add(packed);
            }
        }
    }

    private static void processQueuedLayerChunks(MinecraftServer server, int maxChunks) {
        // Nothing runs while legacy import is off.
        if (!shouldRunLegacyLayerImport()) {
            return;
        }

        // Precedence reads as (both queues empty) or (no budget).
        if (PRIORITY_LAYER_CHUNK_QUEUE.isEmpty() && LAYER_CHUNK_QUEUE.isEmpty() || maxChunks <= 0) {
            return;
        }

        ServerLevel overworld = server.getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return;
        }

        // Every iteration counts toward maxChunks, even when the polled chunk is skipped.
        for (int processed = 0; processed < maxChunks && (!PRIORITY_LAYER_CHUNK_QUEUE.isEmpty() || !LAYER_CHUNK_QUEUE.isEmpty()); processed++) {
            // The priority queue is always drained before the normal one.
            Long packed = PRIORITY_LAYER_CHUNK_QUEUE.poll();
            if (packed == null) {
                packed = LAYER_CHUNK_QUEUE.poll();
            }
            if (packed == null) {
                continue;
            }

            // Dropped from the memo before any skip, so the chunk can be queued again later.
            LAYER_CHUNK_QUEUE_MEMO.remove(packed);

            // Chunks with player edits stay as the player left them.
            if (PLAYER_EDITED_DEEP_CHUNKS.contains(packed.longValue())) {
                continue;
            }

            ChunkPos pos = new ChunkPos(packed.longValue());
            // Irrelevant chunks are dropped, not requeued; a later watch or heal can queue them
            // again.
            if (!isQueuedLayerChunkRelevant(overworld, pos)) {
                continue;
            }
            // getChunkNow never loads, so chunks that unloaded while waiting are skipped.
            LevelChunk chunk = overworld.getChunkSource().getChunkNow(pos.x, pos.z);
            if (chunk == null) {
                continue;
            }
            // Force-loading is allowed here, and both layers are processed.
            processLayerRulesOnChunk(overworld, chunk, packed.longValue(), false, true, true);
        }
    }

    private static boolean isQueuedLayerChunkRelevant(ServerLevel overworld, ChunkPos pos) {
        ServerChunkCache chunkSource = overworld.getChunkSource();
        // A chunk that any player tracks is always relevant.
        if (!chunkSource.chunkMap.getPlayers(pos, false).isEmpty()) {
            return true;
        }

        // Relevance reaches one chunk beyond the server view distance.
        int maxChunkDistance = overworld.getServer().getPlayerList().getViewDistance() + 1;
        // Players at or below the Nether transition top, or at or above the End band start, count
        // as being in a stacked layer.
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
            // Chebyshev distance: player chunk (0,0) and target (5,-3) are 5 apart, which is
            // relevant with a view distance of 4 or more.
            if (Math.max(Math.abs(playerChunk.x - pos.x), Math.abs(playerChunk.z - pos.z)) <= maxChunkDistance) {
                return true;
            }
        }
        return false;
    }

  private static void resendChunkToTrackingPlayers(ServerLevel level, LevelChunk chunk) {
    // Sends a full chunk-with-light packet to each tracking player, so clients see blocks that
    // were written straight into the chunk without per-block updates.
    ServerChunkCache chunkSource = level.getChunkSource();
    chunkSource.chunkMap.getPlayers(chunk.getPos(), false)
        .forEach(player -> player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null)));
  }

  private static boolean hasLayerProcessingBacklog() {
    return !PRIORITY_LAYER_CHUNK_QUEUE.isEmpty() || !LAYER_CHUNK_QUEUE.isEmpty();
  }

  private static ChunkStatus defaultSourceChunkStatus() {
    // FEATURES when the config allows partial sources, FULL otherwise.
    return TectonicLayersConfig.useFeaturesStatusForSource() ? ChunkStatus.FEATURES : ChunkStatus.FULL;
  }

  private static ChunkStatus netherSourceChunkStatus(long packed) {
    // A chunk that once needed a full source keeps asking for FULL until its import succeeds and
    // clears the mark.
    return TectonicLayersConfig.useFeaturesStatusForSource() && !NETHER_FULL_SOURCE_REQUIRED_CHUNKS.contains(packed)
        ? ChunkStatus.FEATURES
        : ChunkStatus.FULL;
  }

  private static boolean isFeatureSourceStatus(ChunkStatus status) {
    // Anything other than FULL counts as a partial source.
    return status != ChunkStatus.FULL;
  }

  private static void processDelayedLavaBorderStabilizations(MinecraftServer server) {
    ServerLevel overworld = server.getLevel(Level.OVERWORLD);
    // Exits cheaply before any per-tick work.
    if (overworld == null || DELAYED_LAVA_BORDER_STABILIZATION_QUEUE.isEmpty()) {
      return;
    }

    // Overworld game time is the same clock used when the due times were scheduled.
    long gameTime = overworld.getGameTime();
    for (int i = 0; i < MAX_DELAYED_LAVA_BORDER_STABILIZATIONS_PER_TICK; i++) {
      DelayedLavaBorderStabilization stabilization = DELAYED_LAVA_BORDER_STABILIZATION_QUEUE.peek();
      // Head-of-line rule: entries behind a head that is not yet due wait, even if they are due
      // themselves.
      if (stabilization == null || stabilization.dueGameTime() > gameTime) {
        return;
      }

      // Peek then poll is consistent because this method is the only one that takes entries out.
      DELAYED_LAVA_BORDER_STABILIZATION_QUEUE.poll();
      ChunkPos pos = new ChunkPos(stabilization.chunkPos());
      LevelChunk chunk = overworld.getChunkSource().getChunkNow(pos.x, pos.z);
      // Re-checks for unloaded chunks are dropped without a retry.
      if (chunk != null) {
        stabilizeImportedLavaBorders(overworld, chunk);
      }
    }
  }

  private static void prefetchSourceChunksAroundLayerPlayers(MinecraftServer server) {
    if (!shouldRunLegacyLayerImport()) {
      return;
    }
    // Runs only on every fifth server tick.
    if (server.getTickCount() % SOURCE_PREFETCH_INTERVAL_TICKS != 0) {
      return;
    }
    // Prefetch gives way to queued tasks and chunk backlog so it never competes with them for the
    // load budget.
    if (!SERVER_TICK_QUEUE.isEmpty()) {
      return;
    }
    if (hasLayerProcessingBacklog()) {
      return;
    }

    ServerLevel overworld = server.getLevel(Level.OVERWORLD);
    if (overworld == null) {
      return;
    }

    // Per-call cap from the config; zero or less disables prefetching.
    int maxLoads = TectonicLayersConfig.maxNetherSyncLoadsPerTick();
    if (maxLoads <= 0) {
      return;
    }

    // Radius in chunks, never beyond the view distance.
    int radius = Math.min(server.getPlayerList().getViewDistance(), LAYER_CHUNK_QUEUE.isEmpty() ? 8 : SOURCE_PREFETCH_BACKLOG_RADIUS);
    int remainingLoads = maxLoads;
    ServerLevel netherSource = getSourceLevel(server, LevelStem.NETHER);
    ServerLevel endSource = getSourceLevel(server, LevelStem.END);
    int netherTop = effectiveNetherLayerThresholdY(overworld) + netherTerrainTransitionBand();
    int endStart = effectiveEndLayerMinY(overworld);
    // Players are served in list order until the shared allowance runs out, so later players may
    // get nothing in a busy tick.
    for (ServerPlayer player : overworld.players()) {
      if (remainingLoads <= 0) {
        return;
      }
      if (player.isSpectator()) {
        continue;
      }

      // Players between the Nether transition top and the End band start trigger no prefetch.
      if (player.getBlockY() <= netherTop) {
        remainingLoads -= prefetchSourceAround(player.chunkPosition(), netherSource, radius, remainingLoads);
      } else if (player.getBlockY() >= endStart) {
        remainingLoads -= prefetchSourceAround(player.chunkPosition(), endSource, radius, remainingLoads);
      }
    }
  }

  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    // The state is copied into the saved data before the reference is nulled below.
    markLayeredPersistentDataDirty();
    currentServer = null;
    layeredPersistentData = null;
    registryAccess = null;
    lookupProvider = null;
    // The seed is zeroed and the flag cleared, so getWorldSeed reports empty between worlds.
    worldSeed = 0L;
    worldSeedCaptured = false;
    netherBiomeSource = null;
    endBiomeSource = null;
    // Clearing these keeps chunk markers and queued work from one world out of the next world
    // loaded in the same process.
    WATER_CLEANED_CHUNKS.clear();
    NETHER_IMPORTED_CHUNKS.clear();
    END_IMPORTED_CHUNKS.clear();
    NETHER_IMPORT_IN_PROGRESS_CHUNKS.clear();
    NETHER_FULL_SOURCE_REQUIRED_CHUNKS.clear();
    NETHER_ENTITY_IMPORTED_CHUNKS.clear();
    PLAYER_EDITED_DEEP_CHUNKS.clear();
    LAYER_CHUNK_QUEUE_MEMO.clear();
    PRIORITY_LAYER_CHUNK_QUEUE.clear();
    LAYER_CHUNK_QUEUE.clear();
    SERVER_TICK_QUEUE.clear();
    DELAYED_LAVA_BORDER_STABILIZATION_QUEUE.clear();
    PLAYER_PREWARM_CENTERS.clear();
    SOURCE_PREFETCH_COOLDOWNS.clear();
    // The next world's value comes from its own saved state.
    endDragonBootstrapped = false;
  }

  public static RegistryAccess getRegistryAccess() {
    return registryAccess;
  }

  public static MinecraftServer getCurrentServer() {
    return currentServer;
  }


  static long[] snapshotNetherImportedChunks() {
    // toLongArray returns a copy, so later changes to the set do not alter the array being saved.
    return NETHER_IMPORTED_CHUNKS.toLongArray();
  }

  static long[] snapshotEndImportedChunks() {
    return END_IMPORTED_CHUNKS.toLongArray();
  }

  static long[] snapshotPlayerEditedDeepChunks() {
    return PLAYER_EDITED_DEEP_CHUNKS.toLongArray();
  }

  static boolean snapshotEndDragonBootstrapped() {
    return endDragonBootstrapped;
  }

  static void restoreLayeredPersistentState(long[] netherImported, long[] endImported, long[] playerEditedDeep,
      boolean dragonBootstrapped) {
    // Replaces rather than merges: all three sets are emptied before the saved chunk keys are
    // added.
    NETHER_IMPORTED_CHUNKS.clear();
    END_IMPORTED_CHUNKS.clear();
    PLAYER_EDITED_DEEP_CHUNKS.clear();
    for (long packed : netherImported) {
      NETHER_IMPORTED_CHUNKS.add(packed);
    }
    for (long packed : endImported) {
      END_IMPORTED_CHUNKS.add(packed);
    }
    for (long packed : playerEditedDeep) {
      PLAYER_EDITED_DEEP_CHUNKS.add(packed);
    }
    // Restoring the dragon flag keeps bootstrapStackedEndFight from spawning a second dragon after
    // a restart.
    endDragonBootstrapped = dragonBootstrapped;
  }

  private static void markLayeredPersistentDataDirty() {
    // Copies the current static state into the saved-data object and flags it for writing at the
    // next save.
    if (layeredPersistentData != null) {
      layeredPersistentData.captureCurrentState();
      layeredPersistentData.setDirty();
    }
  }

  public static OptionalLong getWorldSeed() {
    // Empty until ServerAboutToStart and again after stop.
    return worldSeedCaptured ? OptionalLong.of(worldSeed) : OptionalLong.empty();
  }

  public static void setLookupProvider(HolderLookup.Provider provider) {
    lookupProvider = provider;
  }

  public static HolderLookup.Provider getLookupProvider() {
    // An explicitly set provider wins; otherwise it returns the registry access captured at
    // startup, which is null without a server.
    if (lookupProvider != null) {
      return lookupProvider;
    }
    return registryAccess;
  }

  public static void setNetherBiomeSource(BiomeSource source) {
    netherBiomeSource = source;
  }

  public static void setEndBiomeSource(BiomeSource source) {
    endBiomeSource = source;
  }

  public static BiomeSource getNetherBiomeSource() {
    return netherBiomeSource;
  }

  public static BiomeSource getEndBiomeSource() {
    return endBiomeSource;
  }

  // The legacy per-chunk layer import is switched off.
  private static boolean shouldRunLegacyLayerImport() {
    return false;
  }

  @SubscribeEvent
  public static void onChunkWatch(ChunkWatchEvent.Watch event) {
    ServerLevel level = event.getLevel();
    // Only Overworld watches matter, because every band lives in that level.
    if (level.dimension() != Level.OVERWORLD) {
      return;
    }

    var chunk = event.getChunk();
    long packed = chunk.getPos().toLong();
    // Chunks with player edits are never touched by layer processing.
    if (PLAYER_EDITED_DEEP_CHUNKS.contains(packed)) {
      return;
    }

    boolean processNether = true;
    boolean processEnd = true;
    // While legacy import is off the handler ends here; the steps below describe its behaviour
    // when import is on.
    if (!shouldRunLegacyLayerImport()) {
      return;
    }
    // A chunk is ready for a layer once that layer's imported marker is set.
    boolean netherReady = !processNether || NETHER_IMPORTED_CHUNKS.contains(packed);
    boolean endReady = !processEnd || END_IMPORTED_CHUNKS.contains(packed);

    if (netherReady && endReady) {
      // Fully imported chunks are reprocessed only when water is found in them or their four
      // neighbours.
      if (processNether && !WATER_CLEANED_CHUNKS.contains(packed) && hasWaterCascadeLeak(level, chunk)) {
        WATER_CLEANED_CHUNKS.remove(packed);
        processLayerRulesOnChunk(level, chunk, packed, false, processNether, processEnd);
      }
      return;
    }

    // For chunks that are not ready, the markers are cleared so processLayerRulesOnChunk imports
    // them again without forcing a source load.
    WATER_CLEANED_CHUNKS.remove(packed);
    if (!netherReady) {
      NETHER_IMPORTED_CHUNKS.remove(packed);
    }
    if (!endReady) {
      END_IMPORTED_CHUNKS.remove(packed);
    }
    processLayerRulesOnChunk(level, chunk, packed, false, processNether, processEnd);
  }

  @SubscribeEvent
  public static void onBlockBreak(BlockEvent.BreakEvent event) {
    if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
      return;
    }

    // A break anywhere in the Overworld reaches markChunkPlayerEdited, which ignores rows high
    // above the threshold.
    markChunkPlayerEdited(level, event.getPos());
  }

  @SubscribeEvent
  public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
    if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
      return;
    }

    // Only player placements mark a chunk; blocks placed by other entities leave it importable.
    if (!(event.getEntity() instanceof ServerPlayer)) {
      return;
    }

    markChunkPlayerEdited(level, event.getPos());
  }

  @SubscribeEvent
  public static void onEntityJoin(EntityJoinLevelEvent event) {
    if (event.getLevel() instanceof ServerLevel level
        && event.getEntity() instanceof EnderDragon dragon
        && level.dimension() == Level.OVERWORLD) {
      // Only dragons joining the Overworld are tracked, because the End band lives there.
      ACTIVE_DRAGONS.add(dragon);
      var origin = dragon.getFightOrigin();
      // Counts live dragons across the whole level for the log line below.
      int runtimeCount = countRuntimeDragons(level);
      LOGGER.info(
          "Stacked End dragon join: id={} pos=({}, {}, {}) fightOrigin=({}, {}, {}) activeSet={} runtimeCount={}",
          dragon.getStringUUID(),
          dragon.getX(), dragon.getY(), dragon.getZ(),
          origin.getX(), origin.getY(), origin.getZ(),
          ACTIVE_DRAGONS.size(),
          runtimeCount);
    }

    // Logged for every player joining any server level; only Overworld joins go on to schedule a
    // spawn.
    if (event.getEntity() instanceof ServerPlayer player
        && event.getLevel() instanceof ServerLevel level) {
      LOGGER.info("ServerPlayer join/spawn: name={} dimension={} pos=({}, {}, {}) band={} worldMinY={} worldMaxYExclusive={}",
          player.getGameProfile().getName(),
          level.dimension().location(),
          player.getX(), player.getY(), player.getZ(),
          stackedBandForBlockY(player.getBlockY()),
          level.getMinBuildHeight(),
          level.getMaxBuildHeight());
      scheduleConfiguredInitialStackSpawn(player, level);
    }
  }

  private static void scheduleConfiguredInitialStackSpawn(ServerPlayer player, ServerLevel level) {
    if (level.dimension() != Level.OVERWORLD) {
      return;
    }

    CompoundTag persistent = player.getPersistentData();
    // The one-time flag lives in the player's persistent data.
    if (persistent.getBoolean(PLAYER_CONFIGURED_STACK_SPAWN_TAG)) {
      return;
    }
    // The flag is set before anything else, so the move is attempted once per player even if the
    // target band turns out to be missing.
    persistent.putBoolean(PLAYER_CONFIGURED_STACK_SPAWN_TAG, true);

    var spawnId = activeStackConfig.spawnDimensionId();
    // A spawn id whose stem is not in the active stack falls back to the Overworld.
    ResourceKey<LevelStem> spawnStem = StackConfigStore.toStem(spawnId);
    if (!StackConfigStore.containsStem(activeStackConfig, spawnStem)) {
      spawnStem = LevelStem.OVERWORLD;
    }
    ResourceKey<LevelStem> targetStem = spawnStem;
    // Deferred to the server tick queue so it runs after the join event finishes; the effectively
    // final copy is what the lambda captures.
    SERVER_TICK_QUEUE.add(() -> applyConfiguredInitialStackSpawn(player, targetStem));
  }

  private static void applyConfiguredInitialStackSpawn(ServerPlayer player, ResourceKey<LevelStem> targetStem) {
    // A player who left or changed dimension before the task ran is not moved.
    if (player.isRemoved() || player.serverLevel().dimension() != Level.OVERWORLD) {
      return;
    }

    ServerLevel level = player.serverLevel();
    BandRef band = bandForStem(targetStem);
    // No band for the target stem means no move.
    if (band == null) {
      return;
    }
    // A player already inside the target band is left alone, which covers ordinary Overworld
    // spawns.
    if (player.getY() >= band.minY() && player.getY() <= band.maxYInclusive()) {
      return;
    }

    BlockPos origin = level.getSharedSpawnPos();
    // The search is centred on world spawn, not on the player's position.
    BlockPos target = findConfiguredSpawnTarget(level, origin, targetStem, band);
    if (target == null) {
      // Example: band -320..-65 gives midpoint (-320 + -65) / 2 = -192, inside the clamp range
      // -318..-67, so the fallback is (spawnX, -192, spawnZ).
      target = new BlockPos(origin.getX(), Mth.clamp((band.minY() + band.maxYInclusive()) / 2, band.minY() + 2, band.maxYInclusive() - 2), origin.getZ());
    }

    // Loads the target chunk synchronously before the teleport.
    level.getChunk(target);
    player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, player.getYRot(), player.getXRot());
    player.resetFallDistance();
    LOGGER.info("Applied configured stacked spawn for {}: stem={} target=({}, {}, {}) band={}..{}",
        player.getGameProfile().getName(), targetStem.location(), target.getX(), target.getY(), target.getZ(), band.minY(), band.maxYInclusive());
  }

  private static BlockPos findConfiguredSpawnTarget(ServerLevel level, BlockPos origin, ResourceKey<LevelStem> stem, BandRef band) {
    // findSafeBandPortalTarget returns its own midpoint fallback whenever the band has room, so
    // the wider scan below only runs when it returns null.
    BlockPos safe = findSafeBandPortalTarget(level, origin, stem);
    if (safe != null) {
      return safe;
    }

    // Keeps two rows of margin inside both the band and the build limits.
    int top = Math.min(level.getMaxBuildHeight() - 3, band.maxYInclusive() - 2);
    int bottom = Math.max(level.getMinBuildHeight() + 2, band.minY() + 2);
    BlockPos.MutableBlockPos feet = new BlockPos.MutableBlockPos();
    // Rings of growing Chebyshev radius up to 24 blocks out, each column scanned top-down, so the
    // highest valid floor of the first matching column wins.
    for (int radius = 0; radius <= 24; radius++) {
      for (int dx = -radius; dx <= radius; dx++) {
        for (int dz = -radius; dz <= radius; dz++) {
          // The full square is walked and inner cells skipped, so ring r costs (2r+1)^2 checks.
          if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
            continue;
          }
          int x = origin.getX() + dx;
          int z = origin.getZ() + dz;
          // Each column's chunk is loaded synchronously before its blocks are read.
          level.getChunk(x >> 4, z >> 4);
          for (int y = top; y >= bottom; y--) {
            feet.set(x, y, z);
            if (isNaturalPortalArrival(level, feet, band)) {
              return feet.immutable();
            }
          }
        }
      }
    }
    return null;
  }

  @SubscribeEvent
  public static void onEntityLeave(EntityLeaveLevelEvent event) {
    if (event.getEntity() instanceof EnderDragon dragon) {
      // Runs for dragons leaving any level; removing one that was never tracked changes nothing.
      ACTIVE_DRAGONS.remove(dragon);
      // A dragon removed without dying no longer ticks, so its bar is taken down here.
      if (dragon instanceof StackedDragonBossBar bossBar) {
        bossBar.tectonic$clearBossBar();
      }
    }
  }

    /**
     * anchor is the minimum corner of the portal blocks and serves as the link key; arrival is the
     * bottom-middle block where a traveller is placed.
     */
    private record PortalReference(BlockPos anchor, BlockPos arrival) {}

    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        // Only players are redirected; other entities travel normally.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // End travel from the Overworld is cancelled and replaced by a move inside the column.
        // getEndDimensionKey is null without an End band, so then this never matches.
        if (player.level().dimension() == Level.OVERWORLD
                && event.getDimension() == getEndDimensionKey()) {
            event.setCanceled(true);

            // A player already in the End band goes back to the surface near spawn; from any other
            // band the player goes to the End platform.
            StackedBand band = stackedBandForBlockY(player.getBlockY());
            if (band == StackedBand.END) {
                teleportFromStackedEndExit(player);
            } else {
                teleportToStackedEndIsland(player);
            }
            return;
        }

        if (!hasNetherLayer()) {
            return;
        }

        // Only Overworld-to-Nether travel is redirected; other trips go ahead normally.
        if (player.level().dimension() != Level.OVERWORLD || event.getDimension() != getNetherDimensionKey()) {
            return;
        }

        ServerLevel level = player.serverLevel();
        // Looks for portal blocks within 6 blocks horizontally and 4 vertically of the player.
        PortalReference sourcePortal = findNearestPortal(level, player.blockPosition());
        // A stored link from this portal's anchor is reused if its arrival is still usable.
        BlockPos safePos = sourcePortal == null
                ? null
                : PortalLinkStore.get(level.getServer()).getLinkedTarget(sourcePortal.anchor());
        if (safePos == null || !isUsablePortalArrival(level, safePos)) {
            // From the Nether band the portal leads up to the Overworld band; from any other band
            // it leads down into the Nether band.
            ResourceKey<LevelStem> targetStem = stackedBandForBlockY(player.getBlockY()) == StackedBand.NETHER
                    ? LevelStem.OVERWORLD
                    : LevelStem.NETHER;
            safePos = findSafeBandPortalTarget(level, player.blockPosition(), targetStem);
        }

        // findSafeBandPortalTarget returns null only when the band is missing or too thin, and
        // then vanilla travel goes ahead.
        if (safePos == null) {
            LOGGER.warn("No safe vertical Nether portal target found near x={}, z={}; allowing vanilla dimension travel.",
                    player.getBlockX(), player.getBlockZ());
            return;
        }

        // Cancelled only once a target is known, so a failed search never strands the player.
        event.setCanceled(true);

        // Reuses a portal near the target or builds a new one there.
        PortalReference targetPortal = createPortalIfMissing(level, safePos);
        // Links both ways: each anchor maps to the other portal's arrival, so the return trip
        // lands at the portal just used.
        if (sourcePortal != null && targetPortal != null) {
            PortalLinkStore store = PortalLinkStore.get(level.getServer());
            store.link(sourcePortal.anchor(), targetPortal.arrival());
            store.link(targetPortal.anchor(), sourcePortal.arrival());
            // Lands at the normalized arrival rather than the raw search result.
            safePos = targetPortal.arrival();
        }

        player.teleportTo(level, safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        // The portal cooldown keeps the player from being sent straight back through the arrival
        // portal.
        player.setPortalCooldown();
        level.playSound(null, safePos, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.8F, 1.0F);
        level.sendParticles(ParticleTypes.PORTAL, safePos.getX() + 0.5, safePos.getY() + 1.0, safePos.getZ() + 0.5,
                48, 0.45, 0.8, 0.45, 0.08);
        LOGGER.info("Redirected Nether portal vertically inside Overworld to {}, {}, {}",
                safePos.getX(), safePos.getY(), safePos.getZ());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        // Recovery only applies when an End band exists.
        if (!hasEndLayer()) {
            return;
        }
        if (!(event.getEntity() instanceof ServerPlayer player) || event.getTo() != getEndDimensionKey()) {
            return;
        }

        ServerLevel overworld = player.getServer().getLevel(Level.OVERWORLD);
        if (overworld == null) {
            return;
        }

        // Any arrival in the real End is moved to (0, End band start + 72, 0) in the Overworld; a
        // band start of 320 gives Y 392.
        BlockPos target = new BlockPos(0, effectiveEndLayerMinY(overworld) + 72, 0);
        // Loads the chunk before the teleport.
        overworld.getChunk(target);
        player.teleportTo(overworld, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        player.resetFallDistance();
        LOGGER.info("Recovered player {} from real End into stacked Overworld End layer.",
                player.getScoreboardName());
    }

    private static void teleportFromStackedEndExit(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        // The search starts from world spawn, not from the player.
        BlockPos spawn = level.getSharedSpawnPos();
        BlockPos safe = findOverworldSurfaceTarget(level, spawn);
        if (safe == null) {
            // Falls back to two blocks above spawn when no natural floor is found within 12
            // blocks.
            safe = spawn.above(2);
        }
        player.teleportTo(level, safe.getX() + 0.5, safe.getY(), safe.getZ() + 0.5, player.getYRot(), player.getXRot());
        player.resetFallDistance();
    }

    // =========================================================================
    // Events
    // =========================================================================

    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().dimension() != Level.OVERWORLD) {
            return;
        }

        // Uses the player's own tickCount, so different players heal on different ticks.
        if (player.tickCount % CHUNK_SYNC_HEAL_INTERVAL_TICKS == 0) {
            healDeepLayerChunkSyncAroundPlayer(player);
        }

        // Boiling water only applies inside the Nether band.
        StackedBand band = stackedBandForBlockY(player.getBlockY());
        if (band != StackedBand.NETHER) {
            return;
        }

        // Damage needs the config switch, the player in water or a bubble column, and the tick
        // count at a multiple of the configured interval.
        if (TectonicLayersConfig.boilingWaterDamageEnabled()
                && player.isInWaterOrBubble()
                && player.tickCount % TectonicLayersConfig.boilingWaterDamageIntervalTicks() == 0) {
            // The sound plays only when the damage was actually applied.
            if (player.hurt(player.damageSources().inFire(), TectonicLayersConfig.boilingWaterDamageAmount())) {
                player.playSound(SoundEvents.PLAYER_HURT_ON_FIRE, 0.8F, 1.1F);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // status, layers, probe and whereami need no permission; fixchunk, debug, tpendlayer and
        // respawndragon require level 2. whereami runs the same handler as status.
        event.getDispatcher().register(
                Commands.literal("tectoniclayers")
                        .then(Commands.literal("status")
                                .executes(context -> sendStatus(context.getSource())))
                        .then(Commands.literal("layers")
                                .executes(context -> sendLayers(context.getSource())))
                        .then(Commands.literal("fixchunk")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> fixCurrentChunk(context.getSource())))
                        .then(Commands.literal("debug")
                                .requires(source -> source.hasPermission(2))
                                .then(Commands.literal("waterevap")
                                        .then(Commands.argument("enabled", BoolArgumentType.bool())
                                                .executes(context -> setDebugWaterEvap(
                                                        context.getSource(),
                                                        BoolArgumentType.getBool(context, "enabled"))))))
                        .then(Commands.literal("tpendlayer")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> teleportToEndLayer(context.getSource())))
                        .then(Commands.literal("respawndragon")
                                .requires(source -> source.hasPermission(2))
                                .executes(context -> respawnStackedEndDragon(context.getSource())))
                        .then(Commands.literal("probe")
                                .then(Commands.argument("y", IntegerArgumentType.integer())
                                        .executes(context -> sendProbe(context.getSource(), IntegerArgumentType.getInteger(context, "y")))))
                        .then(Commands.literal("whereami")
                                .executes(context -> sendStatus(context.getSource())))
        );
    }

    // =========================================================================
    // Commands
    // =========================================================================

    private static int sendStatus(CommandSourceStack source) {
        // Flooring sends negative fractions down, so -64.3 becomes -65.
        int y = Mth.floor(source.getPosition().y);
        ServerLevel level = source.getLevel();
        int threshold = effectiveNetherLayerThresholdY(level);
        int transitionTop = effectiveNetherTransitionTopY(level);
        // Zone names come from describeDepthZone using the threshold and transition top computed
        // here.
        String zone = describeDepthZone(level, y, threshold, transitionTop);
        source.sendSuccess(() -> Component.literal(
                "TectonicLayers | Y=" + y + " zone=" + zone
                        + " threshold=" + threshold
                        + " transitionTop=" + transitionTop
                        + " portalTargetY=" + effectiveNetherPortalTargetY(level)
                        + " nativeLayered=" + NATIVE_LAYERED_WORLDGEN
                        + " waterEvap=" + TectonicLayersConfig.netherDepthWaterEvaporates()
                        + " legacyTerrainImport=" + shouldRunLegacyLayerImport()
                        + " bedsExplode=" + TectonicLayersConfig.netherDepthBedsExplode()
                        + " spawnReplace=" + TectonicLayersConfig.netherDepthReplaceHostileSpawns()
        ), false);
        return 1;
    }

    private static int sendLayers(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        int threshold = effectiveNetherLayerThresholdY(level);
        int transitionTop = effectiveNetherTransitionTopY(level);
        int endStart = effectiveEndLayerMinY(level);
        int endTop = effectiveEndLayerMaxY(level);
        // The Overworld range shown starts above the transition and ends at the config's
        // overworldMaxY - 1, not at the band's inclusive top.
        source.sendSuccess(() -> Component.literal(
                "TectonicLayers layers | nether=" + level.getMinBuildHeight() + ".." + threshold
                        + " transition=" + (threshold + 1) + ".." + transitionTop
                        + " overworld=" + (transitionTop + 1) + ".." + (TectonicLayersConfig.overworldMaxY() - 1)
                        + " end=" + endStart + ".." + endTop
        ), false);
        return 1;
    }

    private static int fixCurrentChunk(CommandSourceStack source) {
        ServerLevel level = source.getLevel();
        if (level.dimension() != Level.OVERWORLD) {
            source.sendFailure(Component.literal("TectonicLayers fixchunk only runs in the Overworld stack."));
            return 0;
        }

        // Uses the chunk containing the command source's position.
        ChunkPos pos = new ChunkPos(net.minecraft.core.BlockPos.containing(source.getPosition()));
        // getChunk loads or generates the chunk synchronously.
        LevelChunk chunk = level.getChunk(pos.x, pos.z);
        long packed = pos.toLong();
        // Clearing the three markers makes the next processing import everything again;
        // processLayerRulesOnChunk returns at once while legacy import is off.
        WATER_CLEANED_CHUNKS.remove(packed);
        NETHER_IMPORTED_CHUNKS.remove(packed);
        END_IMPORTED_CHUNKS.remove(packed);
        processLayerRulesOnChunk(level, chunk, packed, true);
        source.sendSuccess(() -> Component.literal("TectonicLayers fixed current chunk " + pos.x + ", " + pos.z), true);
        if (DEBUG_WATER_EVAP) {
            source.sendSuccess(() -> Component.literal("TectonicLayers debug waterEvap is ON; detailed chunk logs were written to latest.log"), false);
        }
        return 1;
    }

    private static int setDebugWaterEvap(CommandSourceStack source, boolean enabled) {
        // Takes effect for every later evaporation pass, not just this chunk.
        DEBUG_WATER_EVAP = enabled;
        source.sendSuccess(() -> Component.literal("TectonicLayers debug waterEvap = " + enabled), true);
        return 1;
    }

    private static int teleportToEndLayer(CommandSourceStack source) {
        if (!(source.getEntity() instanceof ServerPlayer player)) {
            source.sendFailure(Component.literal("This command needs a player."));
            return 0;
        }
        ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD) {
            source.sendFailure(Component.literal("Use this from the Overworld stack."));
            return 0;
        }
        // Builds the obsidian platform and then teleports, the same as entering an End portal in
        // the Overworld.
        BlockPos target = prepareStackedEndArrivalPlatform(level);
        player.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        return 1;
    }

    private static int respawnStackedEndDragon(CommandSourceStack source) {
        if (!hasEndLayer()) {
            source.sendFailure(Component.literal("The End layer is disabled in the current stack."));
            return 0;
        }
        ServerLevel level = source.getLevel();
        if (level.dimension() != Level.OVERWORLD) {
            source.sendFailure(Component.literal("Use this from the Overworld stack."));
            return 0;
        }
        // Clearing the flag lets the periodic bootstrap spawn again later as well.
        endDragonBootstrapped = false;
        // The dragon appears 96 rows above the End band start.
        BlockPos center = new BlockPos(0, effectiveEndLayerMinY(level) + 96, 0);
        if (!respawnStackedEndDragonAt(level, center)) {
            source.sendFailure(Component.literal("Could not create Ender Dragon."));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Respawned stacked End dragon at y=" + center.getY()), true);
        return 1;
    }

    private static int locateStackedStructure(CommandSourceStack source, StackedLocateTarget target) {
        ServerLevel level = source.getLevel();
        if (level.dimension() != Level.OVERWORLD) {
            source.sendFailure(Component.literal("Stacked Nether/End locate is available from the Overworld stack."));
            return 0;
        }

        BlockPos origin = net.minecraft.core.BlockPos.containing(source.getPosition());
        BlockPos found = null;

        if (target == StackedLocateTarget.STRONGHOLD) {
            Registry<net.minecraft.world.level.levelgen.structure.Structure> structureRegistry =
                    level.registryAccess().registryOrThrow(Registries.STRUCTURE);
            net.minecraft.core.Holder.Reference<net.minecraft.world.level.levelgen.structure.Structure> holder =
                    structureRegistry.getHolder(ResourceKey.create(
                            Registries.STRUCTURE,
                            ResourceLocation.withDefaultNamespace("stronghold")
                    )).orElse(null);
            if (holder != null) {
                var result = level.getChunkSource().getGenerator().findNearestMapStructure(
                        level,
                        net.minecraft.core.HolderSet.direct(holder),
                        origin,
                        100,
                        false
                );
                if (result != null) {
                    found = result.getFirst();
                }
            }
        } else {
            found = findNearestInjectedStructure(level, origin, target, 40);
        }

        if (found != null) {
            final BlockPos result = found.immutable();
            Component coordinates = ComponentUtils.wrapInSquareBrackets(Component.literal(result.getX() + ", " + result.getY() + ", " + result.getZ()))
                    .withStyle(style -> style
                            .withColor(net.minecraft.ChatFormatting.GREEN)
                            .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                    net.minecraft.network.chat.ClickEvent.Action.SUGGEST_COMMAND,
                                    "/tp @s " + result.getX() + " " + result.getY() + " " + result.getZ()))
                            .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                    net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                    net.minecraft.network.chat.Component.translatable("chat.coordinates.tooltip"))));
            source.sendSuccess(() -> Component.literal("The nearest " + target.label() + " is at ").append(coordinates), false);
            return 1;
        }

        source.sendFailure(Component.literal("Could not find " + target.label()));
        return 0;
    }

    private static int locateAnyStackedStructure(CommandSourceStack source, String idString) {
        ServerLevel level = source.getLevel();
        if (level.dimension() != Level.OVERWORLD) {
            source.sendFailure(Component.literal("Stacked locate is available from the Overworld stack."));
            return 0;
        }

        ResourceLocation id = ResourceLocation.tryParse(idString);
        if (id == null) {
            source.sendFailure(Component.literal("Invalid structure id: " + idString));
            return 0;
        }

        net.minecraft.world.level.levelgen.structure.Structure structure =
                level.registryAccess().registryOrThrow(Registries.STRUCTURE).getOptional(id).orElse(null);
        if (structure == null) {
            source.sendFailure(Component.literal("Unknown structure: " + idString));
            return 0;
        }

        BlockPos found = findNearestInjectedStructureById(
                level,
                net.minecraft.core.BlockPos.containing(source.getPosition()),
                structure,
                64
        );
        if (found == null) {
            source.sendFailure(Component.literal("Could not find " + idString + " nearby (move closer and retry)."));
            return 0;
        }

        final BlockPos result = found.immutable();
        Component coordinates = ComponentUtils.wrapInSquareBrackets(Component.literal(result.getX() + ", " + result.getY() + ", " + result.getZ()))
                .withStyle(style -> style
                        .withColor(net.minecraft.ChatFormatting.GREEN)
                        .withClickEvent(new net.minecraft.network.chat.ClickEvent(
                                net.minecraft.network.chat.ClickEvent.Action.SUGGEST_COMMAND,
                                "/tp @s " + result.getX() + " " + result.getY() + " " + result.getZ()))
                        .withHoverEvent(new net.minecraft.network.chat.HoverEvent(
                                net.minecraft.network.chat.HoverEvent.Action.SHOW_TEXT,
                                net.minecraft.network.chat.Component.translatable("chat.coordinates.tooltip"))));
        source.sendSuccess(() -> Component.literal("The nearest " + idString + " is at ").append(coordinates), false);
        return 1;
    }

    public static Pair<BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> locateStackedForVanilla(
            ServerLevel level,
            net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            BlockPos pos,
            int searchRadius,
            boolean skipKnownStructures
    ) {
        // Answers a vanilla structure search in the Overworld by searching each structure's own
        // source dimension and mapping the result into band coordinates. Null means not handled:
        // wrong level, no seed, or nothing found.
        if (level.dimension() != Level.OVERWORLD) {
            return null;
        }
        // Without a captured seed NativeStructureCache cannot tell which dimension owns a
        // structure.
        java.util.OptionalLong seed = getWorldSeed();
        if (seed.isEmpty()) {
            return null;
        }

        net.minecraft.core.RegistryAccess registryAccess = level.registryAccess();
        BlockPos best = null;
        net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> bestHolder = null;
        double bestDistSqr = Double.MAX_VALUE;

        for (net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> holder : structures) {
            ResourceKey<LevelStem> stem = com.altetia.tectoniclayers.worldgen.NativeStructureCache
                    .stemFor(registryAccess, seed.getAsLong(), holder.value());
            // Structures with no source stem are skipped.
            if (stem == null) {
                continue;
            }
            // Structures whose band is missing from the stack are ignored.
            if (stem == LevelStem.NETHER && !hasNetherLayer()) {
                continue;
            }
            if (stem == LevelStem.END && !hasEndLayer()) {
                continue;
            }

            ServerLevel source = getSourceLevel(level.getServer(), stem);
            if (source == null) {
                continue;
            }

            // The search origin is moved into source-dimension coordinates before the source
            // generator searches.
            BlockPos sourceOrigin = mapStackedPosToSourcePos(level, pos, stem);
            var result = source.getChunkSource().getGenerator().findNearestMapStructure(
                    source,
                    net.minecraft.core.HolderSet.direct(holder),
                    sourceOrigin,
                    searchRadius,
                    skipKnownStructures
            );
            if (result == null) {
                continue;
            }

            // The hit is mapped back into the stacked column before distances are compared.
            BlockPos bandPos = mapSourcePosToStackedPos(level, result.getFirst(), stem);
            // Results from different bands are ranked by squared distance to the caller's stacked
            // position.
            double distSqr = pos.distSqr(bandPos);
            if (distSqr < bestDistSqr) {
                bestDistSqr = distSqr;
                best = bandPos;
                bestHolder = holder;
            }
        }

        // Returns the winning position together with the holder that produced it.
        return best == null ? null : Pair.of(best, bestHolder);
    }

    public static BlockPos locateInjectedStructure(
            ServerLevel level,
            BlockPos origin,
            net.minecraft.world.level.levelgen.structure.Structure structure,
            int maxRadiusChunks
    ) {
        // Public wrapper; callers get the bounding-box centre of the first valid start found.
        return findNearestInjectedStructureById(level, origin, structure, maxRadiusChunks);
    }

    /**
     * label is the structure id shown in messages; endLayer selects End-only processing in
     * findNearestStackedStructure.
     */
    private enum StackedLocateTarget {
        NETHER_FORTRESS("minecraft:fortress", false),
        BASTION_REMNANT("minecraft:bastion_remnant", false),
        STRONGHOLD("minecraft:stronghold", false),
        END_CITY("minecraft:end_city", true);

        private final String label;
        private final boolean endLayer;

        StackedLocateTarget(String label, boolean endLayer) {
            this.label = label;
            this.endLayer = endLayer;
        }

        private String label() {
            return label;
        }

        private boolean endLayer() {
            return endLayer;
        }
    }

    private static BlockPos findNearestInjectedStructureById(ServerLevel level, BlockPos origin, Structure structure, int maxRadiusChunks) {
        ChunkPos originChunk = new ChunkPos(origin);
        // The origin chunk comes first, then rings outward to maxRadiusChunks. The first valid
        // start in ring order wins, which is nearest by ring, not by block distance.
        for (int radius = 0; radius <= maxRadiusChunks; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    // Brings the chunk up to STRUCTURE_STARTS, generating it if needed; a radius
                    // of 64 can touch 129^2 = 16641 chunks.
                    ChunkAccess chunk = level.getChunk(originChunk.x + dx, originChunk.z + dz, ChunkStatus.STRUCTURE_STARTS, true);
                    if (chunk == null) {
                        continue;
                    }
                    StructureStart start = chunk.getStartForStructure(structure);
                    if (start == null || !start.isValid()) {
                        continue;
                    }
                    BoundingBox box = start.getBoundingBox();
                    // Centre of the start's bounding box: minX 100 with an x span of 31 gives 100
                    // + 15 = 115.
                    return new BlockPos(box.minX() + box.getXSpan() / 2, box.minY() + box.getYSpan() / 2, box.minZ() + box.getZSpan() / 2);
                }
            }
        }
        return null;
    }

    private static BlockPos findNearestInjectedStructure(ServerLevel level, BlockPos origin, StackedLocateTarget target, int maxRadiusChunks) {
        // Only three targets map to a registry name; STRONGHOLD hits default and returns null.
        String structureName = switch (target) {
            case NETHER_FORTRESS -> "fortress";
            case BASTION_REMNANT -> "bastion_remnant";
            case END_CITY -> "end_city";
            default -> null;
        };
        if (structureName == null) {
            return null;
        }
        // The structure is looked up under the minecraft namespace.
        Structure structure = level.registryAccess()
                .registryOrThrow(Registries.STRUCTURE)
                .getOptional(ResourceLocation.withDefaultNamespace(structureName))
                .orElse(null);
        if (structure == null) {
            return null;
        }

        ChunkPos originChunk = new ChunkPos(origin);
        for (int radius = 0; radius <= maxRadiusChunks; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    ChunkAccess chunk = level.getChunk(originChunk.x + dx, originChunk.z + dz, ChunkStatus.STRUCTURE_STARTS, true);
                    if (chunk == null) {
                        continue;
                    }
                    StructureStart start = chunk.getStartForStructure(structure);
                    if (start == null || !start.isValid()) {
                        continue;
                    }
                    BoundingBox box = start.getBoundingBox();
                    return new BlockPos(box.minX() + box.getXSpan() / 2, box.minY() + box.getYSpan() / 2, box.minZ() + box.getZSpan() / 2);
                }
            }
        }
        return null;
    }

    private static BlockPos findNearestStackedStructure(ServerLevel level, BlockPos origin, StackedLocateTarget target, int maxRadiusChunks, boolean forceProcess) {
        // Block-marker search: instead of structure starts, it scans every block of each chunk
        // between the target's band limits for the target's marker blocks.
        ChunkPos originChunk = new ChunkPos(origin);
        // The Y limits come from the target's band; strongholds use the full range from the floor
        // up.
        int minY = locateMinY(level, target);
        int maxY = locateMaxY(level, target);
        for (int radius = 0; radius <= maxRadiusChunks; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    ChunkPos pos = new ChunkPos(originChunk.x + dx, originChunk.z + dz);
                    // Each ring chunk is loaded or generated synchronously.
                    LevelChunk chunk = level.getChunk(pos.x, pos.z);
                    long packed = pos.toLong();
                    // Chunks edited by players are left untouched; others get their layer rules applied first.
                    if (forceProcess && !PLAYER_EDITED_DEEP_CHUNKS.contains(packed)) {
                        // End cities process only the End side; strongholds and Nether targets
                        // process only the Nether side.
                        boolean processEnd = target.endLayer();
                        processLayerRulesOnChunk(level, chunk, packed, true, !processEnd, processEnd);
                    }
                    // The first chunk in ring order that holds a marker decides the answer.
                    BlockPos marker = findStackedStructureMarker(level, chunk, target, minY, maxY);
                    if (marker != null) {
                        return marker;
                    }
                }
            }
        }
        return null;
    }

    private static int locateMinY(ServerLevel level, StackedLocateTarget target) {
        // Strongholds may sit anywhere from the world floor up.
        return switch (target) {
            case NETHER_FORTRESS, BASTION_REMNANT -> effectiveNetherLayerMinY(level);
            case STRONGHOLD -> level.getMinBuildHeight();
            case END_CITY -> effectiveEndLayerMinY(level);
        };
    }

    private static int locateMaxY(ServerLevel level, StackedLocateTarget target) {
        return switch (target) {
            case NETHER_FORTRESS, BASTION_REMNANT -> effectiveNetherLayerMaxY(level);
            // The stronghold top is capped by the config's Overworld max Y.
            case STRONGHOLD -> Math.min(level.getMaxBuildHeight() - 1, TectonicLayersConfig.overworldMaxY());
            case END_CITY -> effectiveEndLayerMaxY(level);
        };
    }

    private static BlockPos findStackedStructureMarker(ServerLevel level, LevelChunk chunk, StackedLocateTarget target, int minY, int maxY) {
        // An empty range, such as a missing band with min Integer.MAX_VALUE and max
        // Integer.MIN_VALUE, returns null at once.
        if (maxY < minY) {
            return null;
        }
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Bottom-up, so the lowest marker in the chunk is returned; a full 256-row band costs
        // 65536 block reads per chunk.
        for (int y = minY; y <= maxY; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    cursor.set(baseX + x, y, baseZ + z);
                    BlockState state = level.getBlockState(cursor);
                    if (isStackedStructureMarker(state, target)) {
                        return cursor.immutable();
                    }
                }
            }
        }
        return null;
    }

    private static boolean isStackedStructureMarker(BlockState state, StackedLocateTarget target) {
        // Matching is by block type alone, so any of these blocks inside the Y range counts as a
        // hit.
        return switch (target) {
            case NETHER_FORTRESS -> state.is(Blocks.NETHER_BRICKS)
                    || state.is(Blocks.NETHER_BRICK_FENCE)
                    || state.is(Blocks.NETHER_BRICK_STAIRS)
                    || state.is(Blocks.SPAWNER);
            case BASTION_REMNANT -> state.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                    || state.is(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS)
                    || state.is(Blocks.GILDED_BLACKSTONE);
            case STRONGHOLD -> state.is(Blocks.END_PORTAL_FRAME)
                    || state.is(Blocks.END_PORTAL)
                    || state.is(Blocks.INFESTED_STONE_BRICKS)
                    || state.is(Blocks.STONE_BRICKS)
                    || state.is(Blocks.MOSSY_STONE_BRICKS)
                    || state.is(Blocks.CRACKED_STONE_BRICKS);
            case END_CITY -> state.is(Blocks.PURPUR_BLOCK)
                    || state.is(Blocks.PURPUR_PILLAR)
                    || state.is(Blocks.PURPUR_STAIRS)
                    || state.is(Blocks.END_ROD);
        };
    }

    private static boolean respawnStackedEndDragonAt(ServerLevel level, BlockPos center) {
        // The counter only numbers the log lines.
        stackedEndDragonSpawnAttempts++;
        LOGGER.info("respawnStackedEndDragonAt call #{}: center=({}, {}, {}) level={} existingRuntimeDragons={} activeSet={} endBand={}..{}",
                stackedEndDragonSpawnAttempts,
                center.getX(), center.getY(), center.getZ(),
                level.dimension().location(),
                countRuntimeDragons(level),
                ACTIVE_DRAGONS.size(),
                effectiveEndLayerMinY(level), effectiveEndLayerMaxY(level));
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(level);
        // EntityType.create may return null; the caller then reports failure.
        if (dragon == null) {
            LOGGER.warn("respawnStackedEndDragonAt call #{} failed: EntityType.ENDER_DRAGON.create returned null", stackedEndDragonSpawnAttempts);
            return false;
        }
        // The fight centre is x = z = 0 on the End band's first row, so the dragon circles
        // relative to the band rather than to Y 0.
        dragon.setFightOrigin(new BlockPos(0, effectiveEndLayerMinY(level), 0));
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        dragon.setPos(center.getX() + 0.5D, center.getY(), center.getZ() + 0.5D);
        dragon.setYRot(level.getRandom().nextFloat() * 360.0F);
        BlockPos origin = dragon.getFightOrigin();
        LOGGER.info("Created EnderDragon before addFreshEntity: id={} pos=({}, {}, {}) fightOrigin=({}, {}, {}) runtimeCountBefore={} activeSetBefore={}",
                dragon.getStringUUID(),
                dragon.getX(), dragon.getY(), dragon.getZ(),
                origin.getX(), origin.getY(), origin.getZ(),
                countRuntimeDragons(level),
                ACTIVE_DRAGONS.size());
        // A rejected dragon is discarded so it is not left half set up.
        if (!level.addFreshEntity(dragon)) {
            LOGGER.warn("addFreshEntity rejected EnderDragon id={} pos=({}, {}, {})",
                    dragon.getStringUUID(),
                    dragon.getX(), dragon.getY(), dragon.getZ());
            dragon.discard();
            return false;
        }
        LOGGER.info("EnderDragon added: id={} runtimeCountAfter={} activeSetAfter={}",
                dragon.getStringUUID(),
                countRuntimeDragons(level),
                ACTIVE_DRAGONS.size());
        // Success counts as bootstrapped and is saved, which stops the periodic bootstrap from
        // adding another dragon.
        endDragonBootstrapped = true;
        markLayeredPersistentDataDirty();
        return true;
    }

    private static int sendProbe(CommandSourceStack source, int y) {
        ServerLevel level = source.getLevel();
        int threshold = effectiveNetherLayerThresholdY(level);
        int transitionTop = effectiveNetherTransitionTopY(level);
        String zone = describeDepthZone(level, y, threshold, transitionTop);
        source.sendSuccess(() -> Component.literal(
                "TectonicLayers probe | Y=" + y + " => zone=" + zone
                        + " (threshold=" + threshold + ", transitionTop=" + transitionTop + ")"
        ), false);
        return 1;
    }

    private static String describeDepthZone(ServerLevel level, int y, int threshold, int transitionTop) {
        // The order of tests matters: threshold first, then End band, then transition. With
        // threshold -80, transition top -48 and End start 320, Y -60 is TRANSITION and Y 400 is
        // END_LAYER.
        if (y <= threshold) {
            return "NETHER_DEPTH";
        }
        if (y >= effectiveEndLayerMinY(level)) {
            return "END_LAYER";
        }
        if (y <= transitionTop) {
            return "TRANSITION";
        }
        return "OVERWORLD";
    }

    @SubscribeEvent
    public static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof EnderDragon dragon)) {
            return;
        }
        // Only dragons in the Overworld no more than 32 rows below the End band count as stacked
        // fights.
        if (!(dragon.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD || dragon.getBlockY() < effectiveEndLayerMinY(level) - 32) {
            return;
        }
        // The exit portal is centred at (0, End start + 64, 0).
        BlockPos center = new BlockPos(0, effectiveEndLayerMinY(level) + 64, 0);
        buildStackedEndExitPortal(level, center);
        // With an End start of 320, the portal centre is (0, 384, 0) and the gateway sits at (96,
        // 458, 0).
        buildStackedEndGateway(level, center.offset(END_GATEWAY_DISTANCE, END_GATEWAY_HEIGHT_OFFSET, 0));
        // A kill also marks the fight done, so no new dragon is bootstrapped.
        endDragonBootstrapped = true;
        markLayeredPersistentDataDirty();
        LOGGER.info("Completed stacked End fight exit portal and gateway at y={}.", center.getY());
    }

    @SubscribeEvent
    public static void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().dimension() != Level.OVERWORLD) {
            return;
        }
        ServerLevel level = player.serverLevel();
        BlockPos pos = event.getPos();
        BlockState state = level.getBlockState(pos);
        // A charged anchor in the Nether band is handled first; when it takes the click, nothing
        // else runs.
        if (stackedBandForBlockY(pos.getY()) == StackedBand.NETHER && tryHandleDeepRespawnAnchor(event, player, level, pos, state)) {
            return;
        }

        // Bed explosions depend on a config switch.
        if (!TectonicLayersConfig.netherDepthBedsExplode()) {
            return;
        }
        if (stackedBandForBlockY(pos.getY()) != StackedBand.NETHER || !(state.getBlock() instanceof BedBlock)) {
            return;
        }

        // Cancelling with SUCCESS replaces vanilla bed use with the explosion.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        tryExplodeBedInNetherDepth(level, pos, state);
    }

    @SubscribeEvent
    public static void onRightClickItem(PlayerInteractEvent.RightClickItem event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }
        if (player.level().dimension() != Level.OVERWORLD) {
            return;
        }

        ItemStack stack = event.getItemStack();
        // Only ender eyes are redirected.
        if (!stack.is(Items.ENDER_EYE)) {
            return;
        }

        // Ender eyes lead to the stacked stronghold markers instead of the vanilla stronghold search.
        ServerLevel level = player.serverLevel();
        // Searches up to 28 chunks around the player, loading and scanning each chunk block by
        // block, so a miss reads many blocks.
        BlockPos target = findNearestStackedStructure(level, player.blockPosition(), StackedLocateTarget.STRONGHOLD, 28, true);
        // With no marker found the event is left alone and vanilla eye use runs.
        if (target == null) {
            return;
        }

        // Spawns an eye at half the player's height and aims it at the marker instead of a vanilla
        // stronghold.
        EyeOfEnder eye = new EyeOfEnder(level, player.getX(), player.getY(0.5D), player.getZ());
        eye.setItem(stack);
        eye.signalTo(target);
        level.gameEvent(GameEvent.PROJECTILE_SHOOT, eye.position(), GameEvent.Context.of(player));
        level.addFreshEntity(eye);
        float pitch = Mth.lerp(level.random.nextFloat(), 0.33F, 0.5F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_EYE_LAUNCH, SoundSource.NEUTRAL, 1.0F, pitch);
        stack.consume(1, player);
        player.awardStat(Stats.ITEM_USED.get(Items.ENDER_EYE));
        player.swing(event.getHand(), true);
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    // A charged anchor in the nether depth band sets the overworld respawn point instead of exploding.
    private static boolean tryHandleDeepRespawnAnchor(PlayerInteractEvent.RightClickBlock event, ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof RespawnAnchorBlock)) {
            return false;
        }
        ItemStack stack = event.getItemStack();
        // Glowstone use falls through so the anchor charges as usual.
        if (stack.is(Items.GLOWSTONE)) {
            return false;
        }

        int charges = state.getValue(RespawnAnchorBlock.CHARGE);
        // An empty anchor falls through to vanilla behaviour.
        if (charges <= 0) {
            return false;
        }

        // The respawn point is set in the Overworld, because the deep band is part of that
        // dimension. No charge is used up. It is forced, because the point is beside the anchor,
        // not on a bed or an anchor that works in the Overworld.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        BlockPos respawnPos = findSafeAnchorRespawnPos(level, pos);
        player.setRespawnPosition(Level.OVERWORLD, respawnPos, player.getYRot(), true, true);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    private static BlockPos findSafeAnchorRespawnPos(ServerLevel level, BlockPos anchorPos) {
        BlockPos above = anchorPos.above();
        BlockPos twoAbove = anchorPos.above(2);
        // The block above the anchor is chosen when it and the block above it are both air.
        if (level.getBlockState(above).isAir() && level.getBlockState(twoAbove).isAir()) {
            return above;
        }
        // Rings 1 to 4 around the anchor at its own level; each spot needs a motion-blocking base
        // with two air blocks above.
        for (int radius = 1; radius <= 4; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    BlockPos base = anchorPos.offset(dx, 0, dz);
                    BlockPos feet = base.above();
                    BlockPos head = base.above(2);
                    if (level.getBlockState(base).blocksMotion() && level.getBlockState(feet).isAir() && level.getBlockState(head).isAir()) {
                        return feet;
                    }
                }
            }
        }
        // Falls back to the block above the anchor even if it is obstructed.
        return above;
    }

    @SubscribeEvent
    public static void onCanPlayerSleep(CanPlayerSleepEvent event) {
        // Only applies in the Overworld and only with bed explosions enabled.
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD || !TectonicLayersConfig.netherDepthBedsExplode()) {
            return;
        }
        if (stackedBandForBlockY(event.getPos().getY()) != StackedBand.NETHER) {
            return;
        }
        if (!(event.getState().getBlock() instanceof BedBlock)) {
            return;
        }
        if (event.getEntity() instanceof ServerPlayer player) {
            // Sleeping is refused before the bed explodes, so the player never enters sleep.
            event.setProblem(Player.BedSleepingProblem.NOT_POSSIBLE_HERE);
            tryExplodeBedInNetherDepth(player.serverLevel(), event.getPos(), event.getState());
        }
    }

    @SubscribeEvent
    public static void onUseItemOnBlock(UseItemOnBlockEvent event) {
        // Acts only in the ITEM_AFTER_BLOCK phase; other phases pass through untouched.
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.level().dimension() != Level.OVERWORLD) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // Crystals count from 16 rows below the End band upward, measured at the player's feet.
        if (event.getItemStack().is(Items.END_CRYSTAL)
                && player.getBlockY() >= effectiveEndLayerMinY(level) - 16) {
            // A successful respawn replaces the normal crystal placement.
            if (tryRespawnStackedEndDragonFromCrystal(player, event.getItemStack(), event.getUseOnContext().getClickedPos())) {
                event.cancelWithResult(ItemInteractionResult.SUCCESS);
                return;
            }
        }
        if (!TectonicLayersConfig.netherDepthWaterEvaporates() || !event.getItemStack().is(Items.WATER_BUCKET)) {
            return;
        }
        // The target is the clicked block if it is replaceable, otherwise its neighbour on the
        // clicked face.
        BlockPos target = resolveWaterPlacementTarget(event.getUseOnContext());
        // Cauldrons inside the band still accept water.
        if (stackedBandForBlockY(target.getY()) != StackedBand.NETHER || isCauldronLike(level.getBlockState(target))) {
            return;
        }
        // Cancelled with SUCCESS, so no water is placed; only the feedback plays.
        event.cancelWithResult(ItemInteractionResult.SUCCESS);
        playWaterEvaporationFeedback(level, target);
    }

    private static boolean tryRespawnStackedEndDragonFromCrystal(ServerPlayer player, ItemStack crystal, BlockPos clickedPos) {
        ServerLevel level = player.serverLevel();
        // The portal centre is (0, End start + 64, 0); the click must be within 8 blocks of it and
        // the exit portal must exist.
        BlockPos center = new BlockPos(0, effectiveEndLayerMinY(level) + 64, 0);
        if (!clickedPos.closerThan(center, 8.0) || !hasStackedEndExitPortal(level, center)) {
            return false;
        }

        // The search box spans x and z from -256 to 256, and from 32 rows under the band to 64
        // above it.
        AABB fightBox = new AABB(-256.0, effectiveEndLayerMinY(level) - 32.0, -256.0, 256.0, effectiveEndLayerMaxY(level) + 64.0, 256.0);
        if (hasStackedEndDragon(level, fightBox)) {
            return false;
        }

        // The new dragon appears 32 blocks above the portal centre.
        if (!respawnStackedEndDragonAt(level, center.above(32))) {
            return false;
        }
        // Players who can build instantly keep the crystal.
        if (!player.getAbilities().instabuild) {
            crystal.shrink(1);
        }
        return true;
    }


    private static void tryExplodeBedInNetherDepth(ServerLevel level, BlockPos pos, BlockState state) {
        long gameTime = level.getGameTime();
        // Both onRightClickBlock and onCanPlayerSleep can call this for one click; the same-tick,
        // within-3-blocks guard stops a second explosion.
        if (gameTime == lastBedExplosionTick && lastBedExplosionPos.closerThan(pos, 3.0)) {
            return;
        }
        lastBedExplosionTick = gameTime;
        lastBedExplosionPos = pos.immutable();

        BlockPos otherHalf = pos;
        if (state.hasProperty(BedBlock.PART) && state.hasProperty(BedBlock.FACING)) {
            Direction facing = state.getValue(BedBlock.FACING);
            // For the foot part the head lies one step in the facing direction; for the head part
            // the foot lies one step opposite.
            otherHalf = state.getValue(BedBlock.PART) == BedPart.FOOT ? pos.relative(facing) : pos.relative(facing.getOpposite());
        }

        // Both halves are removed before the blast.
        level.removeBlock(pos, false);
        if (!otherHalf.equals(pos) && level.getBlockState(otherHalf).getBlock() instanceof BedBlock) {
            level.removeBlock(otherHalf, false);
        }

        // Power 5 with fire, centred on the clicked half, using block interaction rules.
        level.explode(
                null,
                pos.getX() + 0.5,
                pos.getY() + 0.5,
                pos.getZ() + 0.5,
                5.0F,
                true,
                Level.ExplosionInteraction.BLOCK
        );
    }

    private static BlockPos resolveWaterPlacementTarget(UseOnContext context) {
        BlockPos clicked = context.getClickedPos();
        BlockState clickedState = context.getLevel().getBlockState(clicked);
        // A replaceable clicked block, such as grass, is itself where the water would go.
        if (clickedState.canBeReplaced()) {
            return clicked;
        }
        return clicked.relative(context.getClickedFace());
    }

    private static boolean isCauldronLike(BlockState state) {
        // All four cauldron variants count, so filling and emptying cauldrons keeps working in the
        // band.
        return state.is(Blocks.CAULDRON)
                || state.is(Blocks.WATER_CAULDRON)
                || state.is(Blocks.LAVA_CAULDRON)
                || state.is(Blocks.POWDER_SNOW_CAULDRON);
    }


    private static void healDeepLayerChunkSyncAroundPlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        boolean processNether = true;
        boolean processEnd = true;
        // Covers the 3x3 chunks around the player.
        ChunkPos center = player.chunkPosition();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cx = center.x + dx;
                int cz = center.z + dz;
                // Only loaded chunks are checked; nothing is loaded here.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                long packed = ChunkPos.asLong(cx, cz);
                // A Nether-imported chunk still counts as not ready when sampled vanilla blocks or
                // water show through below the threshold.
                boolean netherReady = !processNether
                        || (NETHER_IMPORTED_CHUNKS.contains(packed) && !hasDeepOverworldLeak(level, chunk));
                boolean endReady = !processEnd || END_IMPORTED_CHUNKS.contains(packed);
                if (netherReady && endReady) {
                    continue;
                }
                // Forget the chunk so its layer content gets imported again
                if (processNether && !netherReady) {
                    // Both the water mark and the import mark are dropped so water cleanup and
                    // import both run again.
                    WATER_CLEANED_CHUNKS.remove(packed);
                    NETHER_IMPORTED_CHUNKS.remove(packed);
                }
                if (processEnd && !endReady) {
                    END_IMPORTED_CHUNKS.remove(packed);
                }
            }
        }
    }

    private static boolean isNearStackedLayer(ServerPlayer player, ServerLevel level) {
        return isPlayerNearNetherLayer(player, level) || isPlayerNearEndLayer(player);
    }

    private static boolean isPlayerNearNetherLayer(ServerPlayer player, ServerLevel level) {
        // The window reaches 48 rows under the band and 96 above its top, so players in the
        // transition above the band count too.
        return hasNetherLayer()
                && player.getBlockY() >= effectiveNetherLayerMinY(level) - 48
                && player.getBlockY() <= effectiveNetherLayerMaxY(level) + 96;
    }

    private static boolean isPlayerNearEndLayer(ServerPlayer player) {
        // The End window extends 48 rows on each side of the band.
        return hasEndLayer()
                && player.getBlockY() >= effectiveEndLayerMinY(player.serverLevel()) - 48
                && player.getBlockY() <= effectiveEndLayerMaxY(player.serverLevel()) + 48;
    }

    private static boolean hasActiveNetherLayerPlayer(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && isPlayerNearNetherLayer(player, level)) {
                return true;
            }
        }
        return false;
    }

    private static boolean hasActiveEndLayerPlayer(ServerLevel level) {
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && isPlayerNearEndLayer(player)) {
                return true;
            }
        }
        return false;
    }

    private static void spawnDeepNetherMobs(ServerLevel level) {
        // A config switch turns band spawning off.
        if (!TectonicLayersConfig.netherDepthReplaceHostileSpawns()) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            // Spectators and players outside the Nether window are skipped.
            if (player.isSpectator() || !isPlayerNearNetherLayer(player, level)) {
                continue;
            }
            // A 64-block cube centred on the player.
            AABB area = new AABB(
                    player.getX() - 32.0,
                    player.getY() - 32.0,
                    player.getZ() - 32.0,
                    player.getX() + 32.0,
                    player.getY() + 32.0,
                    player.getZ() + 32.0
            );
            // Counts every live monster-category mob in the box, not only those spawned here.
            int nearby = level.getEntitiesOfClass(Mob.class, area, TectonicLayersMod::isDeepLayerMonster).size();
            if (nearby >= DEEP_NETHER_NEARBY_CAP) {
                continue;
            }

            // Two attempts per player, each able to place a whole pack.
            for (int i = 0; i < DEEP_NETHER_SPAWN_ATTEMPTS_PER_PLAYER; i++) {
                // A random direction and distance: angle 0 and distance 40 from x = 10 gives x =
                // 50 with z unchanged.
                double angle = level.getRandom().nextDouble() * (Math.PI * 2.0);
                int distance = Mth.nextInt(level.getRandom(), DEEP_NETHER_MIN_SPAWN_DISTANCE, DEEP_NETHER_MAX_SPAWN_DISTANCE);
                int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
                int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
                // The band max is passed as the thresholdY parameter, so the scan starts 8 rows
                // above the band top.
                BlockPos spawnPos = findDeepGroundSpawnPos(level, x, z, effectiveNetherLayerMaxY(level));
                // Both the ring distance and the player clearance use 24 blocks.
                if (spawnPos == null || !isFarEnoughFromPlayers(level, spawnPos, DEEP_NETHER_MIN_SPAWN_DISTANCE)) {
                    continue;
                }

                int spawned = spawnDeepNetherPack(level, spawnPos);
                if (spawned > 0) {
                    // The whole pack is added, so one pack can take the count past the cap.
                    nearby += spawned;
                }
                if (nearby >= DEEP_NETHER_NEARBY_CAP) {
                    break;
                }
            }
        }
    }

    private static BlockPos findDeepGroundSpawnPos(ServerLevel level, int x, int z, int thresholdY) {
        // Only loaded chunks are used; an unloaded spot gives null instead of loading.
        if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
            return null;
        }
        // The scan runs top-down from thresholdY + 8, capped 3 under the build top, to the higher
        // of floor + 8 and the band start.
        int minY = Math.max(level.getMinBuildHeight() + 8, effectiveNetherLayerMinY(level));
        int maxY = Math.min(thresholdY + 8, level.getMaxBuildHeight() - 3);
        BlockPos.MutableBlockPos feet = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos head = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        for (int y = maxY; y >= minY; y--) {
            feet.set(x, y, z);
            head.set(x, y + 1, z);
            below.set(x, y - 1, z);
            // Feet and head must be air with no fluid.
            if (!level.getBlockState(feet).isAir()
                    || !level.getBlockState(head).isAir()
                    || !level.getFluidState(feet).isEmpty()
                    || !level.getFluidState(head).isEmpty()) {
                continue;
            }
            // The first gap over motion-blocking ground that is not water wins.
            if (level.getBlockState(below).blocksMotion() && !level.getFluidState(below).is(FluidTags.WATER)) {
                return feet.immutable();
            }
        }
        return null;
    }

    private static int spawnDeepNetherPack(ServerLevel level, BlockPos basePos) {
        // The spawn choice decides both the type and the pack size.
        SpawnChoice choice = pickDeepNetherSpawnChoice(level, basePos);
        Mob first = createDeepNetherMob(level, basePos, choice.type());
        // If the first mob fails there is no pack at all.
        if (first == null || !level.addFreshEntity(first)) {
            if (first != null) {
                first.discard();
            }
            return 0;
        }

        int spawned = 1;
        EntityType<?> firstType = first.getType();
        int packExtra = 0;
        if (choice.maxCount() > 1) {
            // Example: a biome entry with minCount 1 and maxCount 4 gives 0 to 3 extras; extras
            // are capped at 4.
            packExtra = Mth.nextInt(level.getRandom(), Math.max(0, choice.minCount() - 1), Math.min(4, choice.maxCount() - 1));
        } else if (firstType == EntityType.MAGMA_CUBE || firstType == EntityType.ZOMBIFIED_PIGLIN) {
            packExtra = Mth.nextInt(level.getRandom(), 1, 3);
        } else if (firstType == EntityType.WITHER_SKELETON) {
            packExtra = Mth.nextInt(level.getRandom(), 0, 2);
        } else if (firstType == EntityType.BLAZE) {
            packExtra = Mth.nextInt(level.getRandom(), 0, 1);
        }
        for (int i = 0; i < packExtra; i++) {
            // Extras are placed within 3 blocks horizontally at the base Y; createDeepNetherMob
            // may still reject or move them.
            BlockPos around = basePos.offset(level.getRandom().nextInt(7) - 3, 0, level.getRandom().nextInt(7) - 3);
            @SuppressWarnings("unchecked")
            EntityType<? extends Mob> packType = (EntityType<? extends Mob>) firstType;
            Mob extra = createDeepNetherMob(level, around, packType);
            if (extra != null) {
                if (level.addFreshEntity(extra)) {
                    spawned++;
                } else {
                    extra.discard();
                }
            }
        }
        return spawned;
    }

    private static Mob createDeepNetherMob(ServerLevel level, BlockPos basePos) {
        return createDeepNetherMob(level, basePos, null);
    }

    private static Mob createDeepNetherMob(ServerLevel level, BlockPos basePos, EntityType<? extends Mob> forcedType) {
        // Fortress detection runs once for all attempts.
        boolean fortressArea = isFortressArea(level, basePos);
        // Up to five tries; each retry draws a new random type unless a type was forced.
        for (int attempt = 0; attempt < 5; attempt++) {
            EntityType<? extends Mob> type = forcedType != null
                    ? forcedType
                    : pickDeepNetherSpawnChoice(level, basePos, fortressArea).type();
            Mob mob = type.create(level);
            if (mob == null) {
                continue;
            }
            // Ghasts and blazes are moved into open air above the base; a failed search costs the
            // attempt.
            BlockPos spawnPos = type == EntityType.GHAST || type == EntityType.BLAZE
                    ? findOpenGhastSpawnPos(level, basePos)
                    : basePos;
            if (spawnPos == null) {
                mob.discard();
                continue;
            }
            if (!isValidDeepSpawnLocation(level, spawnPos, type)) {
                mob.discard();
                continue;
            }
            mob.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
            // A mob whose box would collide with blocks or entities is discarded.
            if (!mob.checkSpawnObstruction(level)) {
                mob.discard();
                continue;
            }
            // finalizeSpawn runs with the EVENT spawn type before the mob is added; a mob that
            // dies during it is dropped.
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
            if (!mob.isAlive()) {
                mob.discard();
                continue;
            }
            return mob;
        }
        return null;
    }

    private static boolean isFarEnoughFromPlayers(ServerLevel level, BlockPos pos, double minDistance) {
        // Compares squared distances, and spectators count as well.
        double minSq = minDistance * minDistance;
        for (ServerPlayer player : level.players()) {
            if (player.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5) < minSq) {
                return false;
            }
        }
        return true;
    }

    private static void manageDragonDeath(ServerLevel level) {
        int endStartY = effectiveEndLayerMinY(level);
        for (EnderDragon dragon : ACTIVE_DRAGONS) {
            if (dragon != null && dragon.level() == level) {
                if (dragon.isDeadOrDying() && dragon.deathTime == 150) {
                    BlockPos portalCenter = new BlockPos(0, endStartY + 64, 0);
                    if (!hasStackedEndExitPortal(level, portalCenter)) {
                        for (int dx = -2; dx <= 2; dx++) {
                            for (int dz = -2; dz <= 2; dz++) {
                                int distSq = dx * dx + dz * dz;
                                if (distSq <= 4) {
                                    level.setBlockAndUpdate(portalCenter.offset(dx, 0, dz), Blocks.BEDROCK.defaultBlockState());
                                    if (distSq == 4) {
                                        level.setBlockAndUpdate(portalCenter.offset(dx, 1, dz), Blocks.BEDROCK.defaultBlockState());
                                        level.setBlockAndUpdate(portalCenter.offset(dx, 2, dz), Blocks.BEDROCK.defaultBlockState());
                                        level.setBlockAndUpdate(portalCenter.offset(dx, 3, dz), Blocks.BEDROCK.defaultBlockState());
                                    }
                                }
                            }
                        }
                        level.setBlockAndUpdate(portalCenter.offset(0, 1, 0), Blocks.BEDROCK.defaultBlockState());
                        level.setBlockAndUpdate(portalCenter.offset(0, 2, 0), Blocks.BEDROCK.defaultBlockState());
                        level.setBlockAndUpdate(portalCenter.offset(0, 3, 0), Blocks.BEDROCK.defaultBlockState());
                        level.setBlockAndUpdate(portalCenter.offset(0, 4, 0), Blocks.DRAGON_EGG.defaultBlockState());

                        for (int dx = -1; dx <= 1; dx++) {
                            for (int dz = -1; dz <= 1; dz++) {
                                if (dx == 0 && dz == 0) continue;
                                level.setBlockAndUpdate(portalCenter.offset(dx, 0, dz), Blocks.END_PORTAL.defaultBlockState());
                            }
                        }

                        level.setBlockAndUpdate(portalCenter.offset(0, 3, -3), Blocks.TORCH.defaultBlockState());
                        level.setBlockAndUpdate(portalCenter.offset(0, 3, 3), Blocks.TORCH.defaultBlockState());
                        level.setBlockAndUpdate(portalCenter.offset(-3, 3, 0), Blocks.TORCH.defaultBlockState());
                        level.setBlockAndUpdate(portalCenter.offset(3, 3, 0), Blocks.TORCH.defaultBlockState());

                        LOGGER.info("Successfully generated stacked End exit portal!");
                    }
                }
            }
        }
    }

    private static void bootstrapStackedEndFight(ServerLevel level) {
        // Logs on every call, which happens every 40 game ticks while an End band exists.
        stackedEndBootstrapCalls++;
        LOGGER.info("bootstrapStackedEndFight call #{}: endDragonBootstrapped={} runtimeDragons={} activeSet={} endBand={}..{} players={}",
                stackedEndBootstrapCalls,
                endDragonBootstrapped,
                countRuntimeDragons(level),
                ACTIVE_DRAGONS.size(),
                effectiveEndLayerMinY(level),
                effectiveEndLayerMaxY(level),
                level.players().size()
        );
        if (!hasEndLayer()) {
            return;
        }
        // Once the fight has been set up or finished, nothing is spawned until the flag is reset.
        if (endDragonBootstrapped) {
            return;
        }

        int endStartY = effectiveEndLayerMinY(level);
        boolean playerNearby = false;
        // Any non-spectator at or above 48 rows under the End band triggers setup.
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.getBlockY() >= endStartY - 48) {
                playerNearby = true;
                break;
            }
        }

        if (!playerNearby) {
            return;
        }

        BlockPos exitCenter = new BlockPos(0, endStartY + 64, 0);
        // An existing exit portal means the fight already ended, so only the flag is set and
        // saved.
        if (hasStackedEndExitPortal(level, exitCenter)) {
            endDragonBootstrapped = true;
            markLayeredPersistentDataDirty();
            return;
        }

        AABB fightBox = new AABB(-256.0, endStartY - 32.0, -256.0, 256.0, effectiveEndLayerMaxY(level) + 64.0, 256.0);
        // A live dragon already in the fight box also counts as set up.
        if (hasStackedEndDragon(level, fightBox)) {
            endDragonBootstrapped = true;
            markLayeredPersistentDataDirty();
            return;
        }

        // A failed spawn leaves the flag false, so the next 40-tick check tries again.
        if (!respawnStackedEndDragonAt(level, new BlockPos(0, endStartY + 96, 0))) {
            return;
        }
        LOGGER.info("Bootstrapped stacked End dragon at y={} in Overworld End layer.", endStartY + 96);
    }

    private static boolean hasStackedEndDragon(ServerLevel level, AABB fightBox) {
        // Only living dragons count; dying ones do not block a new fight.
        return !level.getEntitiesOfClass(EnderDragon.class, fightBox, LivingEntity::isAlive).isEmpty();
    }

    private static int countRuntimeDragons(ServerLevel level) {
        // Spans the whole level height and ±30000 horizontally; only log lines use the count.
        AABB world = new AABB(-30_000.0, level.getMinBuildHeight(), -30_000.0, 30_000.0, level.getMaxBuildHeight(), 30_000.0);
        return level.getEntitiesOfClass(EnderDragon.class, world, LivingEntity::isAlive).size();
    }

    private static void teleportToStackedEndIsland(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos target = prepareStackedEndArrivalPlatform(level);
        player.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, player.getYRot(), player.getXRot());
        player.resetFallDistance();
    }

    /**
     * A mob type with the inclusive pack-size range from a biome spawn entry or a fallback.
     */
    private record SpawnChoice(EntityType<? extends Mob> type, int minCount, int maxCount) {
    }

	private static BlockPos prepareStackedEndArrivalPlatform(ServerLevel level) {
		// Platform centre (100, End start + 48, 0); with an End start of 320 that is Y 368.
		BlockPos floorCenter = new BlockPos(100, effectiveEndLayerMinY(level) + 48, 0);
		ChunkPos chunkPos = new ChunkPos(floorCenter);
		LevelChunk chunk = level.getChunk(chunkPos.x, chunkPos.z);
		long packed = chunkPos.toLong();
		// The End marker is dropped so processing would import the chunk again before the platform
		// is placed.
		END_IMPORTED_CHUNKS.remove(packed);
		processLayerRulesOnChunk(level, chunk, packed, true, false, true);

		// A 5x5 obsidian floor with four rows of air above it.
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				level.setBlockAndUpdate(floorCenter.offset(dx, 0, dz), Blocks.OBSIDIAN.defaultBlockState());
				for (int dy = 1; dy <= 4; dy++) {
					level.setBlockAndUpdate(floorCenter.offset(dx, dy, dz), Blocks.AIR.defaultBlockState());
				}
			}
		}

		// Load the chunks around the main End island.
		ChunkPos islandCenter = new ChunkPos(new BlockPos(0, effectiveEndLayerMinY(level), 0));
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				level.getChunk(islandCenter.x + dx, islandCenter.z + dz);
			}
		}

		// One above the floor, which is where the player's feet go.
		return floorCenter.above();
	}

	private static void spawnStackedEndMobs(ServerLevel level) {
		// Without an End band there is nothing to populate.
		if (!hasEndLayer()) {
			return;
		}
		for (ServerPlayer player : level.players()) {
			if (player.isSpectator() || !isPlayerNearEndLayer(player)) {
				continue;
			}

			AABB area = new AABB(
				player.getX() - 32.0,
				player.getY() - 32.0,
				player.getZ() - 32.0,
				player.getX() + 32.0,
				player.getY() + 32.0,
				player.getZ() + 32.0
			);
			// Counts all live monster-category mobs within the 64-block cube.
			int nearby = level.getEntitiesOfClass(Mob.class, area, TectonicLayersMod::isEndLayerMonster).size();
			if (nearby >= STACKED_END_NEARBY_CAP) {
				continue;
			}

			for (int i = 0; i < STACKED_END_SPAWN_ATTEMPTS_PER_PLAYER; i++) {
				double angle = level.getRandom().nextDouble() * (Math.PI * 2.0D);
				// Spawn distance is 24 to 72 blocks, closer than the Nether band's.
				int distance = Mth.nextInt(level.getRandom(), 24, 72);
				int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
				int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
				// The spot must lie on End-like ground inside the band.
				BlockPos spawnPos = findStackedEndGroundSpawnPos(level, x, z, effectiveEndLayerMinY(level));
				if (spawnPos == null || !isFarEnoughFromPlayers(level, spawnPos, 24.0)) {
					continue;
				}

				SpawnChoice choice = pickStackedEndSpawnChoice(level, spawnPos);
				Mob endMob = choice.type().create(level);
				if (endMob == null) {
					continue;
				}
				endMob.moveTo(spawnPos.getX() + 0.5D, spawnPos.getY(), spawnPos.getZ() + 0.5D, level.getRandom().nextFloat() * 360.0F, 0.0F);
				// Unlike the Nether band, finalizeSpawn runs first with NATURAL, and the mob is
				// kept only if it is unobstructed and the level accepts it.
				endMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.NATURAL, null);
				if (endMob.checkSpawnObstruction(level) && level.addFreshEntity(endMob)) {
					nearby++;
					if (nearby >= STACKED_END_NEARBY_CAP) {
						break;
					}
				} else {
					endMob.discard();
				}
			}
		}
	}

	private static BlockPos findStackedEndGroundSpawnPos(ServerLevel level, int x, int z, int endStartY) {
		int minY = Math.max(level.getMinBuildHeight() + 2, endStartY);
		// Top-down from the band max to the band min, clamped into the build range.
		int maxY = Math.min(level.getMaxBuildHeight() - 3, effectiveEndLayerMaxY(level));
		BlockPos.MutableBlockPos feet = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos head = new BlockPos.MutableBlockPos();
		BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
		for (int y = maxY; y >= minY; y--) {
			feet.set(x, y, z);
			head.set(x, y + 1, z);
			below.set(x, y - 1, z);
			if (!level.getBlockState(feet).isAir() || !level.getBlockState(head).isAir() || !level.getFluidState(feet).isEmpty() || !level.getFluidState(head).isEmpty()) {
				continue;
			}
			BlockState ground = level.getBlockState(below);
			// Only end stone, obsidian or bedrock floors qualify; any other ground in the column
			// is passed over.
			if (ground.is(Blocks.END_STONE) || ground.is(Blocks.OBSIDIAN) || ground.is(Blocks.BEDROCK)) {
				return feet.immutable();
			}
		}
		return null;
	}

	private static void repairStackedEndMainIsland(ServerLevel level) {
		repairEndCrystalPillars(level);
	}

	private static void enqueueChunkDiskAround(ChunkPos center, int radius) {
		for (int ring = 0; ring <= radius; ring++) {
			for (int dx = -ring; dx <= ring; dx++) {
				for (int dz = -ring; dz <= ring; dz++) {
					if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
						continue;
					}
				}
			}
		}
	}

	private static int aggressiveLookaheadRadius(MinecraftServer server) {
		return Math.max(4, server.getPlayerList().getViewDistance() + 4);
	}

	private static int aggressivePrefetchBudget(MinecraftServer server, int lookaheadRadius) {
		return Math.max(16, Math.max(TectonicLayersConfig.maxNetherSyncLoadsPerTick(), lookaheadRadius));
	}

	private static void processLayerRulesOnChunk(ServerLevel overworld, LevelChunk overworldChunk, long packed, boolean forceSourceChunkLoad) {
		// Processes both layers.
		processLayerRulesOnChunk(overworld, overworldChunk, packed, forceSourceChunkLoad, true, true);
	}

	private static void processLayerRulesOnChunk(ServerLevel overworld, LevelChunk overworldChunk, long packed, boolean forceSourceChunkLoad, boolean processNether, boolean processEnd) {
		// The whole body runs only when shouldRunLegacyLayerImport is true. forceSourceChunkLoad
		// permits synchronous loads within the per-tick budget, and the two flags choose the
		// bands.
		if (!shouldRunLegacyLayerImport()) {
			return;
		}
		boolean importedTerrain = false;
		// WATER_CLEANED_CHUNKS.add is true the first time, so every chunk is evaporated once, and
		// again whenever water is found in or beside it.
		if (processNether && TectonicLayersConfig.netherDepthWaterEvaporates() && (WATER_CLEANED_CHUNKS.add(packed) || hasWaterCascadeLeak(overworld, overworldChunk))) {
			evaporateWaterInChunk(overworld, overworldChunk);
		}
		// Water inside the End band forces an End import below.
		if (processEnd && hasEndLayerWaterLeak(overworld, overworldChunk)) {
			END_IMPORTED_CHUNKS.remove(packed);
		}
		// Chunks with player edits only get the water steps above.
		if (PLAYER_EDITED_DEEP_CHUNKS.contains(packed)) {
			return;
		}

		// An imported chunk that still shows vanilla blocks under the threshold loses its marker
		// and is imported again.
		boolean shouldReimportNether = processNether
			&& shouldRunLegacyLayerImport()
			&& NETHER_IMPORTED_CHUNKS.contains(packed)
			&& hasDeepOverworldLeak(overworld, overworldChunk);
		if (shouldReimportNether) {
			NETHER_IMPORTED_CHUNKS.remove(packed);
		}

		// NETHER_IMPORT_IN_PROGRESS_CHUNKS.add claims the chunk; a second call for the same chunk
		// skips the whole Nether step.
		if (processNether
			&& shouldRunLegacyLayerImport()
			&& !NETHER_IMPORTED_CHUNKS.contains(packed)
			&& NETHER_IMPORT_IN_PROGRESS_CHUNKS.add(packed)) {
			ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
			ChunkPos sourcePos = new ChunkPos(packed);
			// FEATURES unless the config requires FULL or this chunk was flagged as needing a full
			// source.
			ChunkStatus requestedStatus = netherSourceChunkStatus(packed);
			boolean fullSourceRequired = requestedStatus == ChunkStatus.FULL;
			// getChunkNow returns only loaded chunks, and a partial one is not a LevelChunk, so it
			// is treated as missing.
			ChunkAccess genericChunk = nether != null
				? nether.getChunkSource().getChunkNow(sourcePos.x, sourcePos.z)
				: null;

			LevelChunk chunk = genericChunk instanceof LevelChunk lc ? lc : null;

			if (chunk == null && forceSourceChunkLoad && nether != null) {
				// Only partial-status loads draw on the budget; chunks already flagged for FULL
				// load regardless. Out of budget: release the claim and queue normally.
				if (!fullSourceRequired && !tryConsumeBlockingSourceLoad()) {
					NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
					enqueueChunkForLayerProcessing(packed, false);
					return;
				}
				// getChunk blocks until the source chunk is loaded or generated.
				genericChunk = nether.getChunk(sourcePos.x, sourcePos.z);
				if (genericChunk instanceof LevelChunk lc) {
					chunk = lc;
				}
			}

			if (chunk != null) {
				SourceImportResult result = importNetherTerrainIntoChunk(overworld, overworldChunk, chunk);
				if (result == SourceImportResult.SUCCESS) {
					// On success tracking players get the rewritten chunk, the chunk is marked
					// imported and saved, and lava borders of it and its four neighbours are
					// re-checked later.
					resendChunkToTrackingPlayers(overworld, overworldChunk);
					NETHER_IMPORTED_CHUNKS.add(packed);
					NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
					NETHER_FULL_SOURCE_REQUIRED_CHUNKS.remove(packed);
					importedTerrain = true;
					scheduleDelayedLavaBorderStabilizationAround(overworld, overworldChunk.getPos());
					markLayeredPersistentDataDirty();
				} else if (result == SourceImportResult.NEEDS_FULL_SOURCE && isFeatureSourceStatus(requestedStatus) && !(genericChunk instanceof LevelChunk)) {
					NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
					NETHER_FULL_SOURCE_REQUIRED_CHUNKS.add(packed);
					enqueueChunkForLayerProcessing(packed, true);
				} else {
					NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
				}
			} else {
				// Source chunk not loaded; request it asynchronously and import on the server thread.
				if (nether != null) {
					if (!fullSourceRequired && !tryConsumeBlockingSourceLoad()) {
						NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
						enqueueChunkForLayerProcessing(packed, false);
						return;
					}
					// getChunkFuture loads the chunk asynchronously; the callback runs on the
					// server executor and pushes the actual import onto SERVER_TICK_QUEUE, so it
					// counts against the per-tick task limit.
					nether.getChunkSource().getChunkFuture(sourcePos.x, sourcePos.z, requestedStatus, true)
						.thenAcceptAsync(e -> {
							if (e.isSuccess()) {
								ChunkAccess c = e.orElse(null);
								if (c != null) {
									SERVER_TICK_QUEUE.add(() -> {
										// The Overworld chunk is fetched again by the same x and z
										// because it may have unloaded while the source loaded.
										LevelChunk activeOverworldChunk = overworld.getChunkSource().getChunkNow(sourcePos.x, sourcePos.z);
										if (activeOverworldChunk != null) {
											// Another path may have imported the chunk in the
											// meantime.
											if (!NETHER_IMPORTED_CHUNKS.contains(packed)) {
												SourceImportResult result = importNetherTerrainIntoChunk(overworld, activeOverworldChunk, c);
												if (result == SourceImportResult.SUCCESS) {
													ServerChunkCache chunkSource = overworld.getChunkSource();
													chunkSource.chunkMap.getPlayers(activeOverworldChunk.getPos(), false).forEach(p -> p.connection.send(new ClientboundLevelChunkWithLightPacket(activeOverworldChunk, overworld.getLightEngine(), null, null)));
													NETHER_IMPORTED_CHUNKS.add(packed);
													NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
													NETHER_FULL_SOURCE_REQUIRED_CHUNKS.remove(packed);
													scheduleDelayedLavaBorderStabilizationAround(overworld, activeOverworldChunk.getPos());
													markLayeredPersistentDataDirty();
												} else if (result == SourceImportResult.NEEDS_FULL_SOURCE && isFeatureSourceStatus(requestedStatus) && !(c instanceof LevelChunk)) {
													NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
													NETHER_FULL_SOURCE_REQUIRED_CHUNKS.add(packed);
													enqueueChunkForLayerProcessing(packed, true);
												} else {
													NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
												}
											} else {
												NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
											}
										} else {
											// If the Overworld chunk is gone, release the claim
											// and requeue, at priority when a full source was
											// needed.
											NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
											enqueueChunkForLayerProcessing(packed, fullSourceRequired);
										}
									});
								} else {
									// A failed or empty load also releases and requeues.
									NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
									enqueueChunkForLayerProcessing(packed, fullSourceRequired);
								}
							} else {
								NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
								enqueueChunkForLayerProcessing(packed, fullSourceRequired);
							}
						}, overworld.getServer());
				} else {
					NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
				}
			}
		}

		// END_IMPORTED_CHUNKS.add acts as claim and marker in one step; every failure path removes
		// it again.
		if (processEnd && shouldRunLegacyLayerImport() && END_IMPORTED_CHUNKS.add(packed)) {
			ServerLevel endLevel = getSourceLevel(overworld.getServer(), LevelStem.END);
			ChunkPos sourcePos = new ChunkPos(packed);
			// The End always uses the global status, with no per-chunk FULL fallback.
			ChunkStatus requestedStatus = defaultSourceChunkStatus();
			ChunkAccess genericChunk = endLevel != null
				? endLevel.getChunkSource().getChunkNow(sourcePos.x, sourcePos.z)
				: null;

			LevelChunk chunk = genericChunk instanceof LevelChunk lc ? lc : null;

			if (chunk == null && forceSourceChunkLoad && endLevel != null) {
				// Out of budget: release the claim and queue the chunk normally.
				if (!tryConsumeBlockingSourceLoad()) {
					END_IMPORTED_CHUNKS.remove(packed);
					enqueueChunkForLayerProcessing(packed);
					return;
				}
				genericChunk = endLevel.getChunk(sourcePos.x, sourcePos.z);
				if (genericChunk instanceof LevelChunk lc) {
					chunk = lc;
				}
			}

			if (chunk != null) {
				// importEndTerrainIntoChunk reports failure only for a missing source level or
				// chunk or an empty band range.
				if (importEndTerrainIntoChunk(overworld, overworldChunk, chunk)) {
					resendChunkToTrackingPlayers(overworld, overworldChunk);
					importedTerrain = true;
					markLayeredPersistentDataDirty();
					cleanupEndLayerWaterInChunk(overworld, overworldChunk);
				} else {
					END_IMPORTED_CHUNKS.remove(packed);
				}
			} else {
				// The marker is released before the async load; the callback takes it again with
				// add.
				END_IMPORTED_CHUNKS.remove(packed);
				if (endLevel != null) {
					// Async End loads draw on the budget too.
					if (!tryConsumeBlockingSourceLoad()) {
						enqueueChunkForLayerProcessing(packed);
						return;
					} else {
						endLevel.getChunkSource().getChunkFuture(sourcePos.x, sourcePos.z, requestedStatus, true)
							.thenAcceptAsync(e -> {
								if (e.isSuccess()) {
									ChunkAccess c = e.orElse(null);
									if (c != null) {
										SERVER_TICK_QUEUE.add(() -> {
											LevelChunk activeOverworldChunk = overworld.getChunkSource().getChunkNow(sourcePos.x, sourcePos.z);
											// The claim is taken again only if no other path has
											// imported the chunk first.
											if (activeOverworldChunk != null && END_IMPORTED_CHUNKS.add(packed)) {
												if (importEndTerrainIntoChunk(overworld, activeOverworldChunk, c)) {
													ServerChunkCache chunkSource = overworld.getChunkSource();
													chunkSource.chunkMap.getPlayers(activeOverworldChunk.getPos(), false).forEach(p -> p.connection.send(new ClientboundLevelChunkWithLightPacket(activeOverworldChunk, overworld.getLightEngine(), null, null)));
													markLayeredPersistentDataDirty();
													cleanupEndLayerWaterInChunk(overworld, activeOverworldChunk);
												} else {
													END_IMPORTED_CHUNKS.remove(packed);
												}
											}
										});
									}
								}
							}, overworld.getServer());
					}
				}
			}
		}
		// Runs after any successful import in this call, including one that only imported the
		// Nether.
		if (importedTerrain && processEnd) {
			cleanupEndLayerWaterInChunk(overworld, overworldChunk);
		}
		// The four neighbours lose their water-cleaned mark, so their next processing re-checks
		// water that may flow across the new borders.
		if (processNether && TectonicLayersConfig.netherDepthWaterEvaporates()) {
			ChunkPos self = overworldChunk.getPos();
			WATER_CLEANED_CHUNKS.remove(ChunkPos.asLong(self.x + 1, self.z));
			WATER_CLEANED_CHUNKS.remove(ChunkPos.asLong(self.x - 1, self.z));
			WATER_CLEANED_CHUNKS.remove(ChunkPos.asLong(self.x, self.z + 1));
			WATER_CLEANED_CHUNKS.remove(ChunkPos.asLong(self.x, self.z - 1));
		}
	}

    private static void evaporateWaterInChunk(ServerLevel level, LevelChunk chunk) {
        int threshold = effectiveNetherLayerThresholdY(level);
        int transitionTop = effectiveNetherTransitionTopY(level);
        int minY = level.getMinBuildHeight();
        // Example with threshold -80 and a 32-row transition: transitionTop is -48 and directMaxY
        // = min(16, -48) = -48.
        int directMaxY = Math.min(threshold + WATER_CASCADE_CLEANUP_BAND, transitionTop);
        // Leak detection looks 8 rows above the transition top.
        int leakDetectMaxY = Math.min(transitionTop + 8, level.getMaxBuildHeight() - 1);
        // The source scan ceiling is 512 rows over the threshold, one below the End band, and
        // under the build top.
        int sourceMaxY = Math.min(threshold + WATER_CASCADE_SOURCE_SCAN_ABOVE_THRESHOLD, Math.min(effectiveEndLayerMinY(level) - 1, level.getMaxBuildHeight() - 1));
        // Both ranges below the world floor means nothing can be cleared.
        if (directMaxY < minY && sourceMaxY < minY) {
            return;
        }

        LevelChunkSection[] sections = chunk.getSections();
        int minSectionIdx = chunk.getSectionIndex(minY);
        int maxSectionIdx = chunk.getSectionIndex(leakDetectMaxY);
        boolean anyFluid = false;
        // maybeHas checks the section palette, so it can report fluid no block still holds; it
        // only decides whether the full scan is skipped.
        for (int si = Math.max(0, minSectionIdx); si <= Math.min(sections.length - 1, maxSectionIdx); si++) {
            LevelChunkSection section = sections[si];
            if (section != null && !section.hasOnlyAir() && section.maybeHas(state -> !state.getFluidState().isEmpty())) {
                anyFluid = true;
                break;
            }
        }
        if (!anyFluid) {
            return;
        }

        int evaporated = 0;
        int leakColumns = 0;
        int maxLeakTopWaterY = Integer.MIN_VALUE;
        ChunkPos chunkPos = chunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                boolean deepLeakColumn = false;
                // A column with water anywhere from the floor to 8 above the transition counts as
                // a leak column.
                for (int y = minY; y <= leakDetectMaxY; y++) {
                    cursor.set(baseX + x, y, baseZ + z);
                    if (isWaterLike(level, cursor)) {
                        deepLeakColumn = true;
                        break;
                    }
                }
                // Leak columns are cleared up to min(sourceMaxY, transitionTop); other columns up
                // to directMaxY.
                int columnMaxY = deepLeakColumn ? Math.min(sourceMaxY, transitionTop) : directMaxY;
                int topWaterY = Integer.MIN_VALUE;
                boolean topWaterIsSource = false;
                // The debug pass only records the highest water row in the column for the log.
                if (DEBUG_WATER_EVAP) {
                    for (int y = minY; y <= columnMaxY; y++) {
                        cursor.set(baseX + x, y, baseZ + z);
                        if (isWaterLike(level, cursor)) {
                            topWaterY = y;
                            topWaterIsSource = level.getFluidState(cursor).isSource();
                        }
                    }
                }
                if (DEBUG_WATER_EVAP && deepLeakColumn && topWaterY != Integer.MIN_VALUE) {
                    leakColumns++;
                    if (topWaterY > maxLeakTopWaterY) {
                        maxLeakTopWaterY = topWaterY;
                    }
                        LOGGER.info("[TL-EVAP] chunk={} col=({},{}) deepLeak=true threshold={} directMaxY={} sourceMaxY={} leakDetectMaxY={} topWaterY={} topWaterIsSource={} seaLevel={}",
                            chunkPos, baseX + x, baseZ + z,
                            threshold, directMaxY, sourceMaxY, leakDetectMaxY,
                            topWaterY, topWaterIsSource, level.getSeaLevel());
                }
                // Bottom-up removal writes straight into the chunk and schedules fluid ticks at
                // chunk edges.
                for (int y = minY; y <= columnMaxY; y++) {
                    cursor.set(baseX + x, y, baseZ + z);
                    if (isWaterLike(level, cursor)) {
                        setChunkBlock(chunk, cursor, Blocks.AIR.defaultBlockState());
                        scheduleFluidRetickIfNeeded(level, cursor, Blocks.AIR.defaultBlockState(), x, z, true);
                        evaporated++;
                        // Only the first 20 removals can show smoke, each with a 35% chance.
                        if (evaporated <= 20 && level.getRandom().nextFloat() < 0.35F) {
                            level.sendParticles(ParticleTypes.SMOKE,
                                    cursor.getX() + 0.5, cursor.getY() + 0.85, cursor.getZ() + 0.5,
                                    1, 0.05, 0.03, 0.05, 0.0);
                        }
                    }
                }
            }
        }
        if (evaporated > 0) {
            // The chunk is flagged for saving only when something was removed.
            chunk.setUnsaved(true);
        }
        if (DEBUG_WATER_EVAP) {
            LOGGER.info("[TL-EVAP] chunk={} summary leakColumns={} evaporated={} maxLeakTopWaterY={}",
                chunkPos, leakColumns, evaporated,
                maxLeakTopWaterY == Integer.MIN_VALUE ? "none" : Integer.toString(maxLeakTopWaterY));
        }
    }

    private static int prefetchQueuedChunks(ServerLevel overworld, ServerLevel sourceLevel, int maxRequests) {
        if (sourceLevel == null
                || LAYER_CHUNK_QUEUE.isEmpty()
                || maxRequests <= 0) {
            return 0;
        }

        int requested = 0;
        long gameTime = overworld.getGameTime();
        for (Long packed : LAYER_CHUNK_QUEUE) {
            if (packed == null) {
                continue;
            }
            ChunkPos pos = new ChunkPos(packed.longValue());
            if (sourceLevel.getChunkSource().getChunkNow(pos.x, pos.z) != null) {
                continue;
            }
            if (blockingSourceLoadsRemaining <= 0) {
                break;
            }
            if (!claimSourcePrefetch(sourceLevel, pos.toLong(), gameTime)) {
                continue;
            }
            tryConsumeBlockingSourceLoad();
            sourceLevel.getChunkSource().getChunkFuture(pos.x, pos.z, defaultSourceChunkStatus(), true);
            requested++;
            if (requested >= maxRequests) {
                break;
            }
        }
        return requested;
    }

    private static int prefetchSourceAround(ChunkPos center, ServerLevel sourceLevel, int radius, int maxRequests) {
        // A missing source level or no allowance means nothing is requested.
        if (sourceLevel == null || maxRequests <= 0) {
            return 0;
        }
        int requested = 0;
        // Cooldowns are compared against the source level's own game time.
        long gameTime = sourceLevel.getGameTime();
        // Rings run outward from the player's chunk; already loaded chunks are skipped at no cost.
        for (int ring = 0; ring <= radius && requested < maxRequests; ring++) {
            for (int dx = -ring; dx <= ring && requested < maxRequests; dx++) {
                for (int dz = -ring; dz <= ring && requested < maxRequests; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int x = center.x + dx;
                    int z = center.z + dz;
                    if (sourceLevel.getChunkSource().getChunkNow(x, z) != null) {
                        continue;
                    }
                    // Stops once the per-tick load budget is spent and returns how many requests
                    // were made.
                    if (blockingSourceLoadsRemaining <= 0) {
                        return requested;
                    }
                    // A chunk requested within the last 200 ticks is skipped; a claimed one
                    // consumes budget and starts an async load at the default status without
                    // waiting.
                    if (claimSourcePrefetch(sourceLevel, ChunkPos.asLong(x, z), gameTime)) {
                        tryConsumeBlockingSourceLoad();
                        sourceLevel.getChunkSource().getChunkFuture(x, z, defaultSourceChunkStatus(), true);
                        requested++;
                    }
                }
            }
        }
        return requested;
    }

    private static boolean claimSourcePrefetch(ServerLevel sourceLevel, long packedChunkPos, long gameTime) {
        // One map per source dimension, created on first use.
        Long2LongMap cooldowns = SOURCE_PREFETCH_COOLDOWNS.computeIfAbsent(sourceLevel.dimension(), key -> new Long2LongOpenHashMap());
        // The map itself is the lock, so read, compare and write happen together per dimension.
        synchronized (cooldowns) {
            // Long.MIN_VALUE marks "never prefetched". Example: claimed at tick 1000, refused at
            // 1150 because 150 < 200, allowed again at 1200.
            long lastPrefetch = cooldowns.getOrDefault(packedChunkPos, Long.MIN_VALUE);
            if (lastPrefetch != Long.MIN_VALUE && gameTime - lastPrefetch < SOURCE_PREFETCH_COOLDOWN_TICKS) {
                return false;
            }
            cooldowns.put(packedChunkPos, gameTime);
            return true;
        }
    }

    private static SourceImportResult importNetherTerrainIntoChunk(ServerLevel overworld, LevelChunk overworldChunk, ChunkAccess netherChunk) {
        ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
        if (nether == null || netherChunk == null) {
            return SourceImportResult.FAILED;
        }

        // Destination rows run from the world floor up to the Nether threshold.
        int dstMinY = overworld.getMinBuildHeight();
        int dstMaxY = effectiveNetherLayerThresholdY(overworld);
        if (dstMaxY < dstMinY) {
            return SourceImportResult.FAILED;
        }
        // Partial chunks are enough for terrain, but not for block-entity data such as
        // spawners, chests, or barrels. Ask for a full source chunk only when the
        // source chunk has structures that might hold those blocks.
        if (!(netherChunk instanceof LevelChunk) && sourceChunkHasStructures(netherChunk)) {
            return SourceImportResult.NEEDS_FULL_SOURCE;
        }

        ChunkPos pos = overworldChunk.getPos();
        int srcMinY = nether.getMinBuildHeight();
        int srcMaxY = nether.getMaxBuildHeight() - 1;
        // For a source running 0..255 this is 256.
        int sourceHeight = srcMaxY - srcMinY + 1;

        BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos src = new BlockPos.MutableBlockPos();
        int changed = 0;
        boolean needsFullSource = false;
        // Stronghold protection switches on only when the chunk's palettes in range hold
        // stronghold blocks.
        boolean protectStronghold = hasStrongholdPaletteInChunk(overworld, overworldChunk, dstMinY, dstMaxY);
        int minBlockX = pos.getMinBlockX();
        int minBlockZ = pos.getMinBlockZ();
        // Works section by section so whole empty sections can be skipped.
        int minDstSectionIndex = overworld.getSectionIndex(dstMinY);
        int maxDstSectionIndex = overworld.getSectionIndex(dstMaxY);
        LevelChunkSection[] dstSections = overworldChunk.getSections();
        LevelChunkSection[] srcSections = netherChunk.getSections();

        for (int dstSectionIndex = minDstSectionIndex; dstSectionIndex <= maxDstSectionIndex; dstSectionIndex++) {
            // Section Y to block Y: section -20 starts at -320.
            int sectionMinY = overworld.getSectionYFromSectionIndex(dstSectionIndex) << 4;
            int yStart = Math.max(dstMinY, sectionMinY);
            int yEnd = Math.min(dstMaxY, sectionMinY + 15);
            // Sections touching the transition band are never skipped, because blending can add
            // blocks into air.
            boolean sectionTouchesTransition = shouldBlendTopTransition(yStart, dstMaxY)
                    || shouldBlendTopTransition(yEnd, dstMaxY);
            if (!sectionTouchesTransition
                    && dstSectionIndex >= 0
                    && dstSectionIndex < dstSections.length) {
                LevelChunkSection dstSection = dstSections[dstSectionIndex];
                if (dstSection != null
                        && dstSection.hasOnlyAir()
                        && !dstSection.maybeHas(state -> !state.getFluidState().isEmpty())) {
                    // An all-air, fluid-free destination section is skipped when every source row
                    // it maps to also lies in an all-air, fluid-free section; out-of-range source
                    // rows disable the skip.
                    boolean allSourceAir = true;
                    for (int y = yStart; y <= yEnd; y++) {
                        int srcY = mapDeepYToNetherY(y, dstMaxY, srcMinY, srcMaxY, sourceHeight);
                        int srcSectionIndex = nether.getSectionIndex(srcY);
                        if (srcSectionIndex < 0 || srcSectionIndex >= srcSections.length) {
                            allSourceAir = false;
                            break;
                        }
                        LevelChunkSection srcSection = srcSections[srcSectionIndex];
                        if (srcSection == null
                                || !srcSection.hasOnlyAir()
                                || srcSection.maybeHas(state -> !state.getFluidState().isEmpty())) {
                            allSourceAir = false;
                            break;
                        }
                    }
                    if (allSourceAir) {
                        continue;
                    }
                }
            }
            for (int y = yStart; y <= yEnd; y++) {
                boolean blendTopTransition = shouldBlendTopTransition(y, dstMaxY);
                double yNoise = y * 0.12;
                // srcY is computed once per row and reused for all 256 columns.
                int srcY = mapDeepYToNetherY(y, dstMaxY, srcMinY, srcMaxY, sourceHeight);

                for (int x = 0; x < 16; x++) {
                    int worldX = minBlockX + x;
                    double xNoise = worldX * 0.075;
                    for (int z = 0; z < 16; z++) {
                        int worldZ = minBlockZ + z;
                        double zNoise = worldZ * 0.075;

                        dst.set(worldX, y, worldZ);
                        // Reads from the level, so earlier writes in this loop are seen.
                        BlockState current = overworld.getBlockState(dst);
                        // Protected blocks such as portals, obsidian, chests and bedrock are kept;
                        // in stronghold chunks, stronghold blocks and the air or fluid near them
                        // are kept too.
                        if (isNetherImportProtected(current)
                                || (protectStronghold && isStrongholdImportProtected(overworld, dst, current))) {
                            continue;
                        }

                        src.set(worldX, srcY, worldZ);
                        BlockState sourceState = netherChunk.getBlockState(src);
                        // Bedrock becomes netherrack and water becomes air.
                        sourceState = normalizeNetherImportState(sourceState);

                        // Non-lava fluids are kept only over a solid floor or a lava source,
                        // otherwise they become air; lava passes unchanged.
                        if (!sourceState.getFluidState().isEmpty() && !sourceState.getFluidState().is(FluidTags.LAVA)) {
                            BlockState belowState = overworldChunk.getBlockState(dst.below());
                            boolean isValidFloor = belowState.isSolid() || belowState.blocksMotion() ||
                                    (belowState.getFluidState().isSource() && belowState.getFluidState().is(FluidTags.LAVA));
                            if (!isValidFloor) {
                                sourceState = Blocks.AIR.defaultBlockState();
                            }
                        }

                        // In the transition band, except where a portal or obsidian stands, the
                        // source block is sanitized and then carved, filled or varied by noise.
                        if (blendTopTransition && !current.is(Blocks.NETHER_PORTAL) && !current.is(Blocks.OBSIDIAN)) {
                            sourceState = sanitizeTransitionImportState(sourceState, worldX, y, worldZ, dstMaxY);

                            if (shouldCarveTransitionAir(worldX, y, worldZ, dstMaxY)) {
                                sourceState = Blocks.AIR.defaultBlockState();
                            } else if (sourceState.isAir()) {
                                sourceState = pickTransitionFillState(worldX, y, worldZ, dstMaxY);
                            } else if (sourceState.is(Blocks.NETHERRACK) && sampleSmoothNoise3D(xNoise, yNoise, zNoise) > 0.72) {
                                sourceState = Blocks.BASALT.defaultBlockState();
                            }
                        }

                        // Unchanged blocks are not written.
                        boolean stateChanged = !sourceState.equals(current);
                        if (stateChanged) {
                            setImportedNetherBlock(overworldChunk, dst, sourceState);
                            changed++;
                        }
                        // Lava gets no retick here; setImportedNetherBlock writes it silently and
                        // the delayed border re-check handles it later.
                        if (!sourceState.getFluidState().is(FluidTags.LAVA)) {
                            scheduleFluidRetickIfNeeded(overworld, dst, sourceState, x, z, stateChanged);
                        }

                        // Copying block-entity data needs a full source chunk; without one the
                        // result asks for a full source.
                        if (sourceState.hasBlockEntity()) {
                            if (netherChunk instanceof LevelChunk sourceLevelChunk) {
                                if (copyImportedBlockEntityData(overworld, overworldChunk, dst.immutable(), nether, sourceLevelChunk, src.immutable(), sourceState)) {
                                    changed++;
                                } else {
                                    needsFullSource = true;
                                }
                            } else {
                                needsFullSource = true;
                            }
                        } else if (sourceState.is(Blocks.SPAWNER)) {
                            configureImportedBlazeSpawner(overworld, dst);
                            changed++;
                        } else if (stateChanged) {
                            clearImportedBlockEntity(overworldChunk, dst.immutable());
                        }
                    }
                }
            }
        }

        if (changed > 0) {
            overworldChunk.setUnsaved(true);
        }
        // The flag is checked after all writes, so a chunk can be partly imported and still return
        // NEEDS_FULL_SOURCE.
        return needsFullSource ? SourceImportResult.NEEDS_FULL_SOURCE : SourceImportResult.SUCCESS;
    }

    private static boolean sourceChunkHasStructures(ChunkAccess chunk) {
        // Any start or reference means a structure may reach into this chunk.
        return !chunk.getAllStarts().isEmpty() || !chunk.getAllReferences().isEmpty();
    }

    private static void scheduleDelayedLavaBorderStabilizationAround(ServerLevel level, ChunkPos center) {
        // Example: an import at game time 1000 queues ten entries, the chunk and its four
        // neighbours at 1010 and again at 1040.
        long firstDue = level.getGameTime() + DELAYED_LAVA_BORDER_STABILIZE_FIRST_TICKS;
        long secondDue = level.getGameTime() + DELAYED_LAVA_BORDER_STABILIZE_SECOND_TICKS;
        scheduleDelayedLavaBorderStabilization(firstDue, center.toLong());
        scheduleDelayedLavaBorderStabilization(firstDue, ChunkPos.asLong(center.x + 1, center.z));
        scheduleDelayedLavaBorderStabilization(firstDue, ChunkPos.asLong(center.x - 1, center.z));
        scheduleDelayedLavaBorderStabilization(firstDue, ChunkPos.asLong(center.x, center.z + 1));
        scheduleDelayedLavaBorderStabilization(firstDue, ChunkPos.asLong(center.x, center.z - 1));
        scheduleDelayedLavaBorderStabilization(secondDue, center.toLong());
        scheduleDelayedLavaBorderStabilization(secondDue, ChunkPos.asLong(center.x + 1, center.z));
        scheduleDelayedLavaBorderStabilization(secondDue, ChunkPos.asLong(center.x - 1, center.z));
        scheduleDelayedLavaBorderStabilization(secondDue, ChunkPos.asLong(center.x, center.z + 1));
        scheduleDelayedLavaBorderStabilization(secondDue, ChunkPos.asLong(center.x, center.z - 1));
    }

    private static void scheduleDelayedLavaBorderStabilization(long dueGameTime, long chunkPos) {
        DELAYED_LAVA_BORDER_STABILIZATION_QUEUE.add(new DelayedLavaBorderStabilization(dueGameTime, chunkPos));
    }

    private static void stabilizeImportedLavaBorders(ServerLevel level, LevelChunk chunk) {
        int minY = level.getMinBuildHeight();
        // The range runs from the world floor to the transition top, kept below the End band.
        int maxY = Math.min(effectiveNetherTransitionTopY(level), effectiveEndLayerMinY(level) - 1);
        if (maxY < minY) {
            return;
        }
        LevelChunkSection[] sections = chunk.getSections();
        int minSectionIdx = chunk.getSectionIndex(minY);
        int maxSectionIdx = chunk.getSectionIndex(maxY);
        ChunkPos chunkPos = chunk.getPos();
        int baseX = chunkPos.getMinBlockX();
        int baseZ = chunkPos.getMinBlockZ();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;
        // Walks sections and rows from the top down.
        for (int si = Math.min(sections.length - 1, maxSectionIdx); si >= Math.max(0, minSectionIdx); si--) {
            LevelChunkSection section = sections[si];
            // Sections whose palette holds no lava are skipped.
            if (section == null || section.hasOnlyAir() || !section.maybeHas(state -> state.getFluidState().is(FluidTags.LAVA))) {
                continue;
            }
            int sectionMinY = chunk.getSectionYFromSectionIndex(si) << 4;
            int yStart = Math.max(minY, sectionMinY);
            int yEnd = Math.min(maxY, sectionMinY + 15);
            for (int y = yEnd; y >= yStart; y--) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Only the 60 border columns of each row are checked.
                        if (x != 0 && x != 15 && z != 0 && z != 15) {
                            continue;
                        }
                        cursor.set(baseX + x, y, baseZ + z);
                        FluidState fluid = level.getFluidState(cursor);
                        if (!fluid.is(FluidTags.LAVA)) {
                            continue;
                        }
                        BlockPos stablePos = cursor.immutable();
                        // Every lava block on the border gets a fluid tick in one tick.
                        level.scheduleTick(stablePos, fluid.getType(), 1);
                        // Sources, and flows fed by a source above or beside, stay; other lava is
                        // removed and its neighbours are re-ticked.
                        if (fluid.isSource() || hasNearbyLavaSourceSupport(level, cursor)) {
                            continue;
                        }
                        level.setBlock(stablePos, Blocks.AIR.defaultBlockState(), BLOCK_UPDATE_FLAGS);
                        scheduleLavaNeighborReticks(level, stablePos);
                        changed = true;
                    }
                }
            }
        }
        if (changed) {
            chunk.setUnsaved(true);
        }
    }

    private static boolean hasNearbyLavaSourceSupport(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Climbs up to 64 blocks through continuous lava; a source anywhere in that column
        // supports the flow.
        for (int up = 1; up <= 64; up++) {
            cursor.set(pos.getX(), pos.getY() + up, pos.getZ());
            FluidState fluid = level.getFluidState(cursor);
            if (!fluid.is(FluidTags.LAVA)) {
                break;
            }
            if (fluid.isSource()) {
                return true;
            }
        }
        // Then checks the 3x3 around it at the same level and one above for a lava source.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                cursor.set(pos.getX() + dx, pos.getY(), pos.getZ() + dz);
                if (level.getFluidState(cursor).is(FluidTags.LAVA) && level.getFluidState(cursor).isSource()) {
                    return true;
                }
                cursor.set(pos.getX() + dx, pos.getY() + 1, pos.getZ() + dz);
                if (level.getFluidState(cursor).is(FluidTags.LAVA) && level.getFluidState(cursor).isSource()) {
                    return true;
                }
            }
        }
        return false;
    }

	private static void scheduleLavaNeighborReticks(ServerLevel level, BlockPos pos) {
        // The cleared spot ticks in 1 and its six neighbours in 2, so nearby lava flows again into
        // or out of the gap.
        level.scheduleTick(pos, Fluids.LAVA, 1);
        level.scheduleTick(pos.above(), Fluids.LAVA, 2);
        level.scheduleTick(pos.below(), Fluids.LAVA, 2);
        level.scheduleTick(pos.north(), Fluids.LAVA, 2);
        level.scheduleTick(pos.south(), Fluids.LAVA, 2);
        level.scheduleTick(pos.east(), Fluids.LAVA, 2);
        level.scheduleTick(pos.west(), Fluids.LAVA, 2);
	}

    private static boolean isNetherImportProtected(BlockState state) {
        // Used by both the Nether and the End import, so these blocks survive either one.
        return state.is(Blocks.BEDROCK)
                || state.is(Blocks.NETHER_PORTAL)
                || state.is(Blocks.OBSIDIAN)
                || state.is(Blocks.CRYING_OBSIDIAN)
                || state.is(Blocks.PRISMARINE)
                || state.is(Blocks.PRISMARINE_BRICKS)
                || state.is(Blocks.DARK_PRISMARINE)
                || state.is(Blocks.SEA_LANTERN)
                || state.is(Blocks.CHEST)
                || state.is(Blocks.TRAPPED_CHEST)
                || state.is(Blocks.END_PORTAL_FRAME);
    }

    private static boolean hasStrongholdPaletteInChunk(ServerLevel level, net.minecraft.world.level.chunk.LevelChunk chunk, int minY, int maxY) {
        net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
        int minSection = level.getSectionIndex(minY);
        int maxSection = level.getSectionIndex(maxY);
        // Palette check over the destination range; any of the stronghold block types is enough.
        for (int i = Math.max(0, minSection); i <= Math.min(sections.length - 1, maxSection); i++) {
            net.minecraft.world.level.chunk.LevelChunkSection section = sections[i];
            if (section != null
                    && !section.hasOnlyAir()
                    && section.maybeHas(TectonicLayersMod::isStrongholdStructureState)) {
                return true;
            }
        }
        return false;
    }

    private static boolean isStrongholdImportProtected(ServerLevel level, BlockPos pos, BlockState state) {
        // Stronghold blocks themselves are always kept.
        if (isStrongholdStructureState(state)) {
            return true;
        }
        // Solid, fluid-free, non-stronghold blocks may be replaced; air or fluid is kept when near
        // stronghold blocks, so hollows inside a stronghold are not filled.
        if (!state.isAir() && state.getFluidState().isEmpty()) {
            return false;
        }
        return isNearStrongholdStructure(level, pos);
    }

    private static boolean isNearStrongholdStructure(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Checks an 11x7x11 box, 847 block reads per call.
        for (int dy = -3; dy <= 3; dy++) {
            for (int dx = -5; dx <= 5; dx++) {
                for (int dz = -5; dz <= 5; dz++) {
                    cursor.set(pos.getX() + dx, pos.getY() + dy, pos.getZ() + dz);
                    if (isStrongholdStructureState(level.getBlockState(cursor))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isStrongholdStructureState(BlockState state) {
        return state.is(Blocks.END_PORTAL_FRAME)
                || state.is(Blocks.END_PORTAL)
                || state.is(Blocks.STONE_BRICKS)
                || state.is(Blocks.MOSSY_STONE_BRICKS)
                || state.is(Blocks.CRACKED_STONE_BRICKS)
                || state.is(Blocks.CHISELED_STONE_BRICKS)
                || state.is(Blocks.STONE_BRICK_STAIRS)
                || state.is(Blocks.STONE_BRICK_SLAB)
                || state.is(Blocks.STONE_BRICK_WALL)
                || state.is(Blocks.INFESTED_STONE_BRICKS)
                || state.is(Blocks.INFESTED_MOSSY_STONE_BRICKS)
                || state.is(Blocks.INFESTED_CRACKED_STONE_BRICKS)
                || state.is(Blocks.INFESTED_CHISELED_STONE_BRICKS)
                || state.is(Blocks.SPAWNER)
                || state.is(Blocks.IRON_BARS)
                || state.is(Blocks.BOOKSHELF);
    }

    private static void setImportedNetherBlock(net.minecraft.world.level.chunk.LevelChunk chunk, BlockPos pos, BlockState state) {
        // Lava takes the silent path.
        if (state.getFluidState().is(FluidTags.LAVA)) {
            setChunkBlockSilently(chunk, pos, state);
            return;
        }
        setChunkBlock(chunk, pos, state);
    }

    private static void setChunkBlock(net.minecraft.world.level.chunk.LevelChunk chunk, BlockPos pos, BlockState state) {
        // Falling blocks over air or fluid are swapped: end stone in the End band, netherrack
        // elsewhere.
        if (state.getBlock() instanceof net.minecraft.world.level.block.FallingBlock) {
            BlockState below = chunk.getBlockState(pos.below());
            if (below.isAir() || !below.getFluidState().isEmpty()) {
                if (stackedBandForBlockY(pos.getY()) == StackedBand.END) {
                    state = Blocks.END_STONE.defaultBlockState();
                } else {
                    state = Blocks.NETHERRACK.defaultBlockState();
                }
            }
        }
        // Chunk-level write with isMoving false; the level's neighbour updates are not triggered.
        chunk.setBlockState(pos, state, false);
    }

    private static void setChunkBlockSilently(net.minecraft.world.level.chunk.LevelChunk chunk, BlockPos pos, BlockState state) {
        net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
        int sectionIndex = chunk.getSectionIndex(pos.getY());
        // Positions outside the section array are ignored.
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return;
        }
        net.minecraft.world.level.chunk.LevelChunkSection section = sections[sectionIndex];
        // A missing section falls back to the normal chunk write.
        if (section == null) {
            chunk.setBlockState(pos, state, false);
            return;
        }
        // Writes into the section directly, then flags the chunk unsaved and asks the light engine
        // to re-check the block.
        section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        chunk.setUnsaved(true);
        chunk.getLevel().getLightEngine().checkBlock(pos);
    }

    private static void clearImportedBlockEntity(net.minecraft.world.level.chunk.LevelChunk chunk, BlockPos pos) {
        // Removes the live block entity and any pending entry for the position, so the replaced
        // block does not get old data back.
        chunk.removeBlockEntity(pos);
        if (PENDING_BLOCK_ENTITIES_FIELD == null) {
            return;
        }
        try {
            // Reflection failures are ignored.
            Object value = PENDING_BLOCK_ENTITIES_FIELD.get(chunk);
            if (value instanceof Map<?, ?> pending) {
                pending.remove(pos);
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    private static Field findPendingBlockEntitiesField() {
        Class<?> type = net.minecraft.world.level.chunk.LevelChunk.class;
        // Walks up the class hierarchy; only a runtime failure such as denied access stops the
        // search early, with a debug log.
        while (type != null) {
            try {
                Field field = type.getDeclaredField("pendingBlockEntities");
                field.setAccessible(true);
                return field;
            } catch (NoSuchFieldException ignored) {
                type = type.getSuperclass();
            } catch (RuntimeException e) {
                LOGGER.debug("Could not access pending block entity field for deep Nether import cleanup.", e);
                return null;
            }
        }
        return null;
    }

    private static BlockState normalizeNetherImportState(BlockState sourceState) {
        // Source bedrock becomes netherrack, so the source's bedrock ceiling and floor do not
        // appear inside the band.
        if (sourceState.is(Blocks.BEDROCK)) {
            return Blocks.NETHERRACK.defaultBlockState();
        }
        if (sourceState.is(Blocks.WATER)) {
            return Blocks.AIR.defaultBlockState();
        }
        return sourceState;
    }

    private static BlockState sanitizeTransitionImportState(BlockState sourceState, int x, int y, int z, int dstMaxY) {
        int band = netherTerrainTransitionBand();
        int bandBottom = dstMaxY - band;
        // depth is 0 at the band top and 1 at its bottom; top -80, band 32, y -100 gives 20 / 32 =
        // 0.625.
        double depth = (double) (dstMaxY - Mth.clamp(y, bandBottom, dstMaxY)) / Math.max(1, band);
        // Lava survives only in the lowest tenth of the band.
        if (sourceState.getFluidState().is(FluidTags.LAVA)) {
            return depth < 0.90 ? Blocks.AIR.defaultBlockState() : sourceState;
        }
        // Every other fluid in the band becomes air.
        if (!sourceState.getFluidState().isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        // Non-solid blocks without block entities, such as plants, are removed except in the
        // lowest 8% of the band.
        if (!sourceState.isAir() && !sourceState.blocksMotion() && !sourceState.hasBlockEntity() && depth < 0.92) {
            return Blocks.AIR.defaultBlockState();
        }
        return sourceState;
    }

    private static int mapDeepYToNetherY(int y, int dstMaxY, int srcMinY, int srcMaxY, int sourceHeight) {
        // Proportional map from [tectonicMinY, dstMaxY] onto the source range. Example: -336..-80
        // onto 0..255: y -208 gives ratio 128/256 = 0.5 and round(0.5 * 255) = 128.
        if (sourceHeight <= 0) {
            return srcMinY;
        }
        // The bottom comes from the Tectonic config, not from the layout.
        int dstMinY = TectonicLayersConfig.tectonicMinY();
        int dstHeight = dstMaxY - dstMinY;
        if (dstHeight <= 0) {
            return srcMinY;
        }
        float ratio = (float) (y - dstMinY) / (float) dstHeight;
        // Rows outside the range clamp to the source ends.
        ratio = Mth.clamp(ratio, 0.0F, 1.0F);
        return Math.round(srcMinY + ratio * (float) (sourceHeight - 1));
    }

    public static int effectiveNetherLayerThresholdY(ServerLevel overworld) {
        // With the Nether below, the threshold is band min + source height - 1: min -320 with
        // height 256 gives -65.
        if (isNetherLowerBand()) {
            return stackedMinYForStem(net.minecraft.world.level.dimension.LevelStem.NETHER, overworld)
                    + effectiveSourceHeight(overworld, net.minecraft.world.level.dimension.LevelStem.NETHER, fallbackSourceHeight(net.minecraft.world.level.dimension.LevelStem.NETHER)) - 1;
        }
        int configured = TectonicLayersConfig.netherLayerThresholdY();
        int minBuildHeight = overworld != null ? overworld.getMinBuildHeight() : activeStackedWorldMinY();
        int maxBuildHeight = overworld != null ? overworld.getMaxBuildHeight() : activeStackedWorldMaxYExclusive();
        ResourceKey<LevelStem> lowerStem = configuredBelowStemOrNull();
        if (lowerStem == LevelStem.NETHER) {
            if (configured != DEFAULT_NETHER_THRESHOLD_Y) {
                return Mth.clamp(configured, minBuildHeight + 16, maxBuildHeight - 16);
            }
            int autoFitThreshold = minBuildHeight + effectiveLowerBandSourceHeight(overworld) - 1;
            int cappedThreshold = Math.min(-80, autoFitThreshold);
            return Mth.clamp(cappedThreshold, minBuildHeight + 16, maxBuildHeight - 16);
        }
        // Without a Nether below, the threshold lies under the world floor (floor -64 with a
        // 32-row transition gives -97), so every "Y <= threshold" test is false.
        return minBuildHeight - netherTerrainTransitionBand() - 1;
    }

    public static int effectiveNetherTransitionTopY(ServerLevel overworld) {
        // The transition sits directly above the threshold and is as tall as the configured band.
        return effectiveNetherLayerThresholdY(overworld) + netherTerrainTransitionBand();
    }

    public static int effectiveOverworldLayerMinY(ServerLevel overworld) {
        // Inclusive Overworld band bounds come from the BandRef; the Overworld band always exists,
        // so the sentinel is never returned.
        int legacy = activeStackedLayout().overworldMinY();
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.OVERWORLD);
        int viaBandRef = (band != null) ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-min|" + net.minecraft.world.level.dimension.LevelStem.OVERWORLD.location())) {
            LOGGER.warn("Parity mismatch (layer min) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.OVERWORLD.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int effectiveOverworldLayerMaxY(ServerLevel overworld) {
        int legacy = activeStackedLayout().overworldMaxY();
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.OVERWORLD);
        int viaBandRef = (band != null) ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-max|" + net.minecraft.world.level.dimension.LevelStem.OVERWORLD.location())) {
            LOGGER.warn("Parity mismatch (layer max) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.OVERWORLD.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    private static int effectiveNetherPortalTargetY(ServerLevel overworld) {
        // The portal target lies the configured offset below the threshold, but at least 24 rows
        // above the floor.
        return Math.max(overworld.getMinBuildHeight() + 24,
                effectiveNetherLayerThresholdY(overworld) - TectonicLayersConfig.INSTANCE.netherPortalOffsetBelowThreshold.get());
    }

    private static int effectiveLowerBandSourceHeight(ServerLevel overworld) {
        // Returns 256 when nothing sits below the Overworld.
        ResourceKey<LevelStem> lowerStem = configuredBelowStemOrNull();
        if (lowerStem == null) {
            return 256;
        }
        int fallback = lowerStem == LevelStem.END ? DEFAULT_END_SOURCE_HEIGHT : DEFAULT_NETHER_SOURCE_HEIGHT;
        return effectiveSourceHeight(overworld, lowerStem, fallback);
    }

    private static int netherTerrainTransitionBand() {
        return TectonicLayersConfig.netherTerrainTransitionBand();
    }

    public static int effectiveEndLayerStartY() {
        // Derived via bandForStem lookup; the legacy value is only compared and logged.
        int legacy = activeStackedLayout().upperMinY();
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.END);
        int viaBandRef = (band != null) ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("end-start|" + net.minecraft.world.level.dimension.LevelStem.END.location())) {
            LOGGER.warn("Parity mismatch (end start) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.END.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int effectiveEndLayerMinY(ServerLevel overworld) {
        // Derived via bandForStem lookup; the legacy value is only compared and logged.
        int legacy = stackedMinYForStem(net.minecraft.world.level.dimension.LevelStem.END, overworld);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.END);
        int viaBandRef = (band != null) ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-min|" + net.minecraft.world.level.dimension.LevelStem.END.location())) {
            LOGGER.warn("Parity mismatch (layer min) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.END.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int effectiveEndLayerMaxY(ServerLevel overworld) {
        // Derived via bandForStem lookup; the legacy value is only compared and logged.
        int legacy = stackedMaxYForStem(net.minecraft.world.level.dimension.LevelStem.END, overworld, DEFAULT_END_SOURCE_HEIGHT);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.END);
        int viaBandRef = (band != null) ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-max|" + net.minecraft.world.level.dimension.LevelStem.END.location())) {
            LOGGER.warn("Parity mismatch (layer max) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.END.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int effectiveNetherLayerMinY(ServerLevel overworld) {
        // Derived via bandForStem lookup; the legacy value is only compared and logged.
        int legacy = stackedMinYForStem(net.minecraft.world.level.dimension.LevelStem.NETHER, overworld);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.NETHER);
        int viaBandRef = (band != null) ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-min|" + net.minecraft.world.level.dimension.LevelStem.NETHER.location())) {
            LOGGER.warn("Parity mismatch (layer min) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.NETHER.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int effectiveNetherLayerMaxY(ServerLevel overworld) {
        // Derived via bandForStem lookup; the legacy value is only compared and logged.
        int legacy = stackedMaxYForStem(net.minecraft.world.level.dimension.LevelStem.NETHER, overworld, DEFAULT_NETHER_SOURCE_HEIGHT);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.NETHER);
        int viaBandRef = (band != null) ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-max|" + net.minecraft.world.level.dimension.LevelStem.NETHER.location())) {
            LOGGER.warn("Parity mismatch (layer max) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.NETHER.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int stackedBandMinYForStem(ResourceKey<LevelStem> stem, ServerLevel overworld) {
        // Public min-Y accessor derived via bandForStem lookup.
        int legacy = stackedMinYForStem(stem, overworld);
        BandRef band = bandForStem(stem);
        int viaBandRef = (band != null) ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef && stem != null
                && BANDREF_PARITY_LOGGED.add("public-min|" + stem.location())) {
            LOGGER.warn("Parity mismatch (public min) for {}: legacy={} bandRef={}",
                    stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int stackedBandMaxYForStem(ResourceKey<LevelStem> stem, ServerLevel overworld) {
        // Public max-Y accessor derived via bandForStem lookup.
        // The legacy fallback height is 256 for both End and Nether.
        int fallbackHeight = (stem == net.minecraft.world.level.dimension.LevelStem.END) ? DEFAULT_END_SOURCE_HEIGHT : DEFAULT_NETHER_SOURCE_HEIGHT;
        int legacy = stackedMaxYForStem(stem, overworld, fallbackHeight);
        BandRef band = bandForStem(stem);
        int viaBandRef = (band != null) ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef && stem != null
                && BANDREF_PARITY_LOGGED.add("public-max|" + stem.location())) {
            LOGGER.warn("Parity mismatch (public max) for {}: legacy={} bandRef={}",
                    stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    /**
     * Returns the transition top Y when the Nether is the lower band, otherwise the Nether band's
     * inclusive max Y. Returns Integer.MIN_VALUE when there is no Nether layer.
     */
    public static int activeNetherVisualMaxY() {
        // With no server a null level is passed along; the helpers read the cached layout and
        // fallback heights instead.
        ServerLevel overworld = (currentServer != null) ? currentServer.getLevel(net.minecraft.world.level.Level.OVERWORLD) : null;
        if (!hasNetherLayer()) return Integer.MIN_VALUE;
        int legacy = isNetherLowerBand() ? effectiveNetherTransitionTopY(overworld) : effectiveNetherLayerMaxY(overworld);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.NETHER);
        int viaBandRef = isNetherLowerBand()
                ? effectiveNetherTransitionTopY(overworld)
                : (band != null ? band.maxYInclusive() : Integer.MIN_VALUE);
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("visual-max|" + net.minecraft.world.level.dimension.LevelStem.NETHER.location())) {
            LOGGER.warn("Parity mismatch (visual max) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.NETHER.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    /**
     * Returns the End band's min Y.
     * Returns Integer.MAX_VALUE when there is no End layer.
     */
    public static int activeEndVisualMinY() {
        // overworld is null when no server is running.
        ServerLevel overworld = (currentServer != null) ? currentServer.getLevel(Level.OVERWORLD) : null;
        // Integer.MAX_VALUE without an End band, matching the other min sentinels.
        if (!hasEndLayer()) return Integer.MAX_VALUE;
        int legacy = effectiveEndLayerMinY(overworld);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.END);
        int viaBandRef = (band != null) ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("visual-min|" + net.minecraft.world.level.dimension.LevelStem.END.location())) {
            LOGGER.warn("Parity mismatch (visual min) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.END.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static StackedBand stackedBandForBlockY(int blockY) {
        // Compute both legacy and bandRef-derived results; if they disagree, log once per pair.
        // The bandRef-derived result is returned.
        StackedBand legacy = legacyStackedBandForBlockY(blockY);
        StackedBand viaBandRef = stackedBandForBandRef(bandForY(blockY));
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("router|" + legacy + "|" + viaBandRef)) {
            LOGGER.warn("Parity mismatch (router) at y={}: legacy={} bandRef={}",
                    blockY, legacy, viaBandRef);
        }
        return viaBandRef;
    }

    private static StackedBand legacyStackedBandForBlockY(int blockY) {
        // Checks the lower band, then the upper; stems other than Nether and End, and every other
        // row, count as OVERWORLD.
        StackedLayout layout = activeStackedLayout();
        if (layout.lowerStem() != null && blockY >= layout.lowerMinY() && blockY <= layout.lowerMaxY()) {
            ResourceKey<LevelStem> lowerStem = layout.lowerStem();
            if (lowerStem == LevelStem.NETHER) return StackedBand.NETHER;
            if (lowerStem == LevelStem.END) return StackedBand.END;
        }
        if (layout.upperStem() != null && blockY >= layout.upperMinY() && blockY <= layout.upperMaxY()) {
            ResourceKey<LevelStem> upperStem = layout.upperStem();
            if (upperStem == LevelStem.NETHER) return StackedBand.NETHER;
            if (upperStem == LevelStem.END) return StackedBand.END;
        }
        return StackedBand.OVERWORLD;
    }

    private static StackedBand stackedBandForBandRef(BandRef band) {
        // Compares stem keys by identity; any other stem maps to OVERWORLD.
        if (band == null) return StackedBand.OVERWORLD;
        if (band.stemKey() == LevelStem.OVERWORLD) return StackedBand.OVERWORLD;
        if (band.stemKey() == LevelStem.NETHER) return StackedBand.NETHER;
        if (band.stemKey() == LevelStem.END) return StackedBand.END;
        return StackedBand.OVERWORLD;
    }

    public static boolean isBlockYInStemBand(int blockY, ResourceKey<LevelStem> stem) {
        // Stems absent from the active stack never match, even the Overworld if the stack lacks
        // it.
        if (stem == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return false;
        }
        // Compare the legacy band lookup against the BandRef lookup; the BandRef result wins.
        boolean legacy = switch (legacyStackedBandForBlockY(blockY)) {
            case NETHER -> stem == LevelStem.NETHER;
            case END -> stem == LevelStem.END;
            default -> stem == LevelStem.OVERWORLD;
        };
        boolean viaBandRef = switch (stackedBandForBandRef(bandForY(blockY))) {
            case NETHER -> stem == LevelStem.NETHER;
            case END -> stem == LevelStem.END;
            default -> stem == LevelStem.OVERWORLD;
        };
        // The warning key includes the Y, so many different rows can each log once.
        if (legacy != viaBandRef && BANDREF_PARITY_LOGGED.add("stem-band|" + blockY + "|" + String.valueOf(stem.location()))) {
            LOGGER.warn("Parity mismatch (stem band) at y={} for {}: legacy={} bandRef={}", blockY, stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static ServerLevel getSourceLevel(MinecraftServer server, ResourceKey<LevelStem> stem) {
        ResourceKey<Level> key = getDimensionKeyForStem(stem);
        // A null server or stem gives null.
        return key == null || server == null ? null : server.getLevel(key);
    }

    private static int effectiveSourceHeight(ServerLevel overworld, ResourceKey<LevelStem> stem, int fallbackHeight) {
        // Live-level height, for example 256 for a level from 0 to 256; stems outside the stack
        // and missing levels get the fallback.
        if (overworld == null || overworld.getServer() == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return fallbackHeight;
        }
        ServerLevel source = getSourceLevel(overworld.getServer(), stem);
        if (source == null) {
            return fallbackHeight;
        }
        return Math.max(1, source.getMaxBuildHeight() - source.getMinBuildHeight());
    }

    private static int effectiveSourceHeight(MinecraftServer server, ResourceKey<LevelStem> stem, int fallbackHeight) {
        // Works before levels exist: it tries the dimension type height, then the noise settings
        // height, then the live level, and finally the fallback.
        if (server == null || stem == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return fallbackHeight;
        }
        Registry<LevelStem> stems = server.registryAccess().registryOrThrow(Registries.LEVEL_STEM);
        LevelStem sourceStem = stems.get(stem);
        if (sourceStem != null) {
            try {
                DimensionType dimensionType = sourceStem.type().value();
                if (dimensionType != null) {
                    return Math.max(1, dimensionType.height());
                }
            } catch (RuntimeException ignored) {
            }

            // Only reached when the dimension type lookup threw or gave null.
            if (sourceStem.generator() instanceof NoiseBasedChunkGenerator generator) {
                Holder<NoiseGeneratorSettings> settingsHolder = generator.generatorSettings();
                if (settingsHolder != null && settingsHolder.value() != null && settingsHolder.value().noiseSettings() != null) {
                    return Math.max(1, settingsHolder.value().noiseSettings().height());
                }
            }
        }

        ServerLevel source = getSourceLevel(server, stem);
        if (source == null) {
            return fallbackHeight;
        }

        return Math.max(1, source.getMaxBuildHeight() - source.getMinBuildHeight());
    }

    private static int effectiveSourceMinY(ServerLevel overworld, ResourceKey<LevelStem> stem, int fallbackMinY) {
        // Stems outside the stack and missing levels report the fallback.
        if (overworld == null || overworld.getServer() == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return fallbackMinY;
        }
        ServerLevel source = getSourceLevel(overworld.getServer(), stem);
        return source == null ? fallbackMinY : source.getMinBuildHeight();
    }

    private static int stackedMinYForStem(ResourceKey<LevelStem> stem, ServerLevel overworld) {
        // Integer.MAX_VALUE for stems outside the stack or missing from the layout.
        if (stem == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return Integer.MAX_VALUE;
        }
        int legacy = activeStackedLayout().bandMin(stem);
        BandRef band = bandForStem(stem);
        int viaBandRef = band != null ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef && BANDREF_PARITY_LOGGED.add("min|" + String.valueOf(stem.location()))) {
            LOGGER.warn("Parity mismatch (min) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    private static int stackedMaxYForStem(ResourceKey<LevelStem> stem, ServerLevel overworld, int fallbackHeight) {
        // Integer.MIN_VALUE for stems outside the stack or missing from the layout.
        if (stem == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return Integer.MIN_VALUE;
        }
        int legacy = activeStackedLayout().bandMax(stem);
        BandRef band = bandForStem(stem);
        int viaBandRef = band != null ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef && BANDREF_PARITY_LOGGED.add("max|" + String.valueOf(stem.location()))) {
            LOGGER.warn("Parity mismatch (max) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    private static int effectiveEndSourceHeight(ServerLevel overworld) {
        // Live End height, or 256 when the End level is missing.
        ServerLevel end = getSourceLevel(overworld.getServer(), LevelStem.END);
        if (end == null) {
            return DEFAULT_END_SOURCE_HEIGHT;
        }
        return Math.max(1, end.getMaxBuildHeight() - end.getMinBuildHeight());
    }

    private static boolean importEndTerrainIntoChunk(ServerLevel overworld, LevelChunk chunk, ChunkAccess endChunk) {
        ChunkPos pos = chunk.getPos();
        long key = pos.toLong();
        ServerLevel end = getSourceLevel(overworld.getServer(), LevelStem.END);

        if (end == null || endChunk == null) {
            return false;
        }

        // The destination starts at the End band start and spans the End's source height, capped
        // at the build top.
        int dstMinY = effectiveEndLayerMinY(overworld);
        // Example: start 320, End height 256, build top 576 gives dstMaxY = min(575, 575) = 575.
        int dstMaxY = Math.min(overworld.getMaxBuildHeight() - 1, dstMinY + effectiveEndSourceHeight(overworld) - 1);
        if (dstMinY > dstMaxY) {
            return false;
        }
        int srcMinY = end.getMinBuildHeight();
        int srcMaxY = end.getMaxBuildHeight() - 1;
        int sourceHeight = Math.max(1, srcMaxY - srcMinY + 1);

        BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos src = new BlockPos.MutableBlockPos();
        int changed = 0;

        for (int x = 0; x < 16; x++) {
            int worldX = pos.getMinBlockX() + x;
            for (int z = 0; z < 16; z++) {
                int worldZ = pos.getMinBlockZ() + z;

                for (int y = dstMinY; y <= dstMaxY; y++) {
                    dst.set(worldX, y, worldZ);
                    BlockState current = overworld.getBlockState(dst);
                    // Uses the same protected set as the Nether import.
                    if (isNetherImportProtected(current)) {
                        continue;
                    }

                    // Map the destination band proportionally onto the End's full height.
                    float ratio = (float) (y - dstMinY) / (float) Math.max(1, dstMaxY - dstMinY);
                    ratio = Mth.clamp(ratio, 0.0F, 1.0F);
                    // Example: start 320, dstMax 575, source 0..255: y 448 gives ratio 128/255,
                    // about 0.502, and srcY = round(0.502 * 255) = 128.
                    int srcY = Math.round(srcMinY + ratio * (sourceHeight - 1));
                    src.set(worldX, srcY, worldZ);
                    BlockState sourceState = normalizeEndImportState(endChunk.getBlockState(src));
                    if (!sourceState.getFluidState().isEmpty()) {
                        BlockState belowState = chunk.getBlockState(dst.below());
                        boolean isValidFloor = belowState.isSolid() || belowState.blocksMotion() ||
                                (belowState.getFluidState().isSource() && belowState.getFluidState().is(FluidTags.LAVA));
                        if (!isValidFloor) {
                            sourceState = Blocks.AIR.defaultBlockState();
                        }
                    }

                    // Bedrock on top of an obsidian pillar near the center marks a crystal spot:
                    // spawn a crystal above it unless one is already there.
                    if (sourceState.is(Blocks.BEDROCK) && (worldX * worldX + worldZ * worldZ) <= (END_PILLAR_SCAN_RADIUS * END_PILLAR_SCAN_RADIUS)) {
                        // The two source blocks under the bedrock must both be obsidian.
                        BlockState belowState = endChunk.getBlockState(src.offset(0, -1, 0));
                        BlockState belowState2 = endChunk.getBlockState(src.offset(0, -2, 0));
                        if (belowState.is(Blocks.OBSIDIAN) && belowState2.is(Blocks.OBSIDIAN)) {
                            BlockPos crystalPos = new BlockPos(worldX, y + 1, worldZ);
                            // One crystal per spot: an existing crystal in the block's box
                            // prevents a duplicate.
                            if (overworld.getEntitiesOfClass(EndCrystal.class, new AABB(crystalPos)).isEmpty()) {
                                EndCrystal clonedCrystal = EntityType.END_CRYSTAL.create(overworld);
                                if (clonedCrystal != null) {
                                    clonedCrystal.setPos((double) crystalPos.getX() + 0.5D, (double) crystalPos.getY(), (double) crystalPos.getZ() + 0.5D);
                                    // The crystal's base is hidden.
                                    clonedCrystal.setShowBottom(false);
                                    overworld.addFreshEntity(clonedCrystal);
                                }
                            }
                        }
                    }
                    // Every write also clears any block entity at that spot.
                    if (!sourceState.equals(current)) {
                        setChunkBlock(chunk, dst, sourceState);
                        clearImportedBlockEntity(chunk, dst.immutable());
                        changed++;
                    }
                }
            }
        }

        // Biomes inside the End band come from the End chunk; below it the chunk keeps its own.
        chunk.fillBiomesFromNoise(new BiomeResolver() {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                // Noise biomes use quarter coordinates: quart y 100 is block 400.
                int blockY = y * 4;
                if (blockY >= dstMinY) {
                    // Biomes map by offset, not ratio: block 400 with start 320 and source floor 0
                    // reads source block 80, quart 20; with equal heights this matches the block
                    // mapping apart from rounding.
                    int srcY = Mth.clamp(srcMinY + (blockY - dstMinY),
                            srcMinY,
                            srcMinY + sourceHeight - 1);
                    return endChunk.getNoiseBiome(x, srcY / 4, z);
                } else {
                    return chunk.getNoiseBiome(x, y, z);
                }
            }
        }, overworld.getChunkSource().randomState().sampler());

        // Replace unsupported falling blocks so they don't collapse after import.
        for (int x = 0; x < 16; x++) {
            int worldX = pos.getMinBlockX() + x;
            for (int z = 0; z < 16; z++) {
                int worldZ = pos.getMinBlockZ() + z;
                // The check reaches 16 rows above the band so blocks resting on its top are
                // covered.
                for (int y = dstMinY; y <= Math.min(overworld.getMaxBuildHeight() - 1, dstMaxY + 16); y++) {
                    dst.set(worldX, y, worldZ);
                    BlockState state = chunk.getBlockState(dst);
                    if (state.getBlock() instanceof FallingBlock) {
                        dst.set(worldX, y - 1, worldZ);
                        BlockState belowState = chunk.getBlockState(dst);
                        // Only solid, non-replaceable, fluid-free blocks count as support.
                        if (belowState.isAir() || !belowState.getFluidState().isEmpty() || belowState.canBeReplaced()) {
                            dst.set(worldX, y, worldZ);
                            // End stone inside the band, stone above it.
                            BlockState replacement = y <= dstMaxY ? Blocks.END_STONE.defaultBlockState() : Blocks.STONE.defaultBlockState();
                            setChunkBlock(chunk, dst, replacement);
                            changed++;
                        }
                    }
                }
            }
        }

        if (changed > 0) {
            chunk.setUnsaved(true);
        }
        // True whenever the source level and chunk exist and the band range is valid.
        return true;
    }

    private static BlockState normalizeEndImportState(BlockState sourceState) {
        // Every fluid from the End source becomes air, including waterlogged blocks.
        if (!sourceState.getFluidState().isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        return sourceState;
    }

    private static void repairEndCrystalPillars(ServerLevel level) {
        int endMinY = effectiveEndLayerMinY(level);
        int endMaxY = Math.min(level.getMaxBuildHeight() - 2, effectiveEndLayerMaxY(level));
        if (endMinY >= endMaxY) {
            return;
        }

        cleanupMisplacedStackedEndCrystals(level, endMinY, endMaxY);

        LongOpenHashSet visited = new LongOpenHashSet();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int cx = -11; cx <= 11; cx++) {
            for (int cz = -11; cz <= 11; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    continue;
                }
                for (int dx = 0; dx < 16; dx++) {
                    for (int dz = 0; dz < 16; dz++) {
                        int x = (cx << 4) + dx;
                        int z = (cz << 4) + dz;
                        if (x * x + z * z > END_PILLAR_SCAN_RADIUS * END_PILLAR_SCAN_RADIUS || visited.contains(ChunkPos.asLong(x, z))) {
                            continue;
                        }
                        int topY = findEndObsidianColumnTop(level, cursor, x, z, endMinY, endMaxY);
                        if (topY == Integer.MIN_VALUE) {
                            continue;
                        }
                        List<BlockPos> cluster = collectEndPillarTopCluster(level, cursor, x, z, topY, endMinY, endMaxY, visited);
                        if (!cluster.isEmpty()) {
                            placeCrystalAtPillarCenter(level, cursor, cluster, endMinY);
                        }
                    }
                }
            }
        }
    }

    private static void cleanupMisplacedStackedEndCrystals(ServerLevel level, int endMinY, int endMaxY) {
        AABB box = new AABB(-176.0D, (double) endMinY, -176.0D, 176.0D, (double) endMaxY + 8.0D, 176.0D);
        for (EndCrystal crystal : level.getEntities(EntityType.END_CRYSTAL, box, entity -> true)) {
            BlockPos below = crystal.blockPosition().below();
            if (!level.getBlockState(below).is(Blocks.BEDROCK)) {
                crystal.discard();
            }
        }
    }

    // Flood-fills horizontally across obsidian column tops of similar height to find one pillar's top surface.
    private static List<BlockPos> collectEndPillarTopCluster(ServerLevel level, BlockPos.MutableBlockPos cursor,
                                                             int startX, int startZ, int topY, int minY, int maxY, LongOpenHashSet visited) {
        List<BlockPos> cluster = new ArrayList<>();
        Queue<Long> queue = new ConcurrentLinkedQueue<>();
        long startPacked = ChunkPos.asLong(startX, startZ);
        queue.add(startPacked);
        visited.add(startPacked);

        while (!queue.isEmpty()) {
            long packed = queue.poll();
            int posX = ChunkPos.getX(packed);
            int posZ = ChunkPos.getZ(packed);
            int top = findEndObsidianColumnTop(level, cursor, posX, posZ, minY, maxY);
            if (Math.abs(top - topY) > 2 || countObsidianDown(level, cursor, posX, top, posZ, minY) < MIN_END_PILLAR_OBSIDIAN_HEIGHT) {
                continue;
            }
            cluster.add(new BlockPos(posX, top, posZ));
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                int nx = posX + direction.getStepX();
                int nz = posZ + direction.getStepZ();
                if (nx < -END_PILLAR_SCAN_RADIUS || nx > END_PILLAR_SCAN_RADIUS || nz < -END_PILLAR_SCAN_RADIUS || nz > END_PILLAR_SCAN_RADIUS) {
                    continue;
                }
                long nPacked = ChunkPos.asLong(nx, nz);
                if (!visited.contains(nPacked)) {
                    visited.add(nPacked);
                    if (Math.abs(nx - startX) <= END_PILLAR_CLUSTER_RADIUS && Math.abs(nz - startZ) <= END_PILLAR_CLUSTER_RADIUS) {
                        queue.add(nPacked);
                    }
                }
            }
        }
        return cluster;
    }

    private static void placeCrystalAtPillarCenter(ServerLevel level, BlockPos.MutableBlockPos cursor, List<BlockPos> cluster, int endMinY) {
        double avgX = 0.0D;
        double avgZ = 0.0D;
        int topY = Integer.MIN_VALUE;
        for (BlockPos pos : cluster) {
            avgX += pos.getX();
            avgZ += pos.getZ();
            topY = Math.max(topY, pos.getY());
        }
        int centerX = Mth.floor(avgX / cluster.size() + 0.5D);
        int centerZ = Mth.floor(avgZ / cluster.size() + 0.5D);
        int centerTopY = findEndObsidianColumnTop(level, cursor, centerX, centerZ, endMinY, topY + 2);
        if (centerTopY == Integer.MIN_VALUE) {
            return;
        }

        BlockPos bedrock = new BlockPos(centerX, centerTopY + 1, centerZ);
        BlockPos crystalPos = bedrock.above();
        if (hasNearbyEndCrystal(level, crystalPos)) {
            return;
        }

        level.setBlockAndUpdate(bedrock, Blocks.BEDROCK.defaultBlockState());
        level.setBlockAndUpdate(crystalPos, Blocks.AIR.defaultBlockState());
        level.setBlockAndUpdate(crystalPos.above(), Blocks.AIR.defaultBlockState());
        EndCrystal crystal = EntityType.END_CRYSTAL.create(level);
        if (crystal == null) {
            return;
        }
        crystal.setPos((double) crystalPos.getX() + 0.5D, crystalPos.getY(), (double) crystalPos.getZ() + 0.5D);
        level.addFreshEntity(crystal);
    }

    // Returns the Y of the topmost obsidian block in the column, or Integer.MIN_VALUE if the column isn't an obsidian top in range.
    private static int findEndObsidianColumnTop(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int z, int minY, int maxY) {
        int highest = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z);
        if (highest <= minY || highest > maxY + 1) {
            return Integer.MIN_VALUE;
        }
        cursor.set(x, highest - 1, z);
        if (!level.getBlockState(cursor).is(Blocks.OBSIDIAN)) {
            return Integer.MIN_VALUE;
        }
        cursor.set(x, highest, z);
        return level.getBlockState(cursor).is(Blocks.OBSIDIAN) ? Integer.MIN_VALUE : highest - 1;
    }

    private static int countObsidianDown(ServerLevel level, BlockPos.MutableBlockPos cursor, int x, int topY, int z, int minY) {
        int height = 0;
        for (int y = topY; y >= minY; y--) {
            cursor.set(x, y, z);
            if (!level.getBlockState(cursor).is(Blocks.OBSIDIAN)) {
                break;
            }
            height++;
        }
        return height;
    }

    private static boolean hasNearbyEndCrystal(ServerLevel level, BlockPos pos) {
        var box = new AABB(pos).inflate(12.0D, 8.0D, 12.0D);
        return !level.getEntities(EntityType.END_CRYSTAL, box, crystal -> true).isEmpty();
    }

    private static boolean hasStackedEndExitPortal(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Scans a 5x5 area at the centre's Y only.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                cursor.set(center.getX() + dx, center.getY(), center.getZ() + dz);
                if (level.getBlockState(cursor).is(Blocks.END_PORTAL)) {
                    return true;
                }
            }
        }
        return false;
    }
    private static void buildStackedEndExitPortal(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // The footprint reaches distance 4 from the centre, from 2 below to 3 above.
        for (int dx = -END_EXIT_PORTAL_RADIUS; dx <= END_EXIT_PORTAL_RADIUS; dx++) {
            for (int dz = -END_EXIT_PORTAL_RADIUS; dz <= END_EXIT_PORTAL_RADIUS; dz++) {
                double distance = Math.sqrt((dx * dx) + (dz * dz));
                for (int dy = -2; dy <= 3; dy++) {
                    mutable.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // Cells within 1.75 of the centre form the 3x3 portal.
                    if (distance <= 1.75 && dy == 0) {
                        level.setBlockAndUpdate(mutable, Blocks.END_PORTAL.defaultBlockState());
                    } else if (distance <= 4.0 && dy == -1) {
                        level.setBlockAndUpdate(mutable, Blocks.BEDROCK.defaultBlockState());
                    } else if (distance <= 3.0 && dy >= 1) {
                        // Abertura acima da plataforma.
                        level.setBlockAndUpdate(mutable, Blocks.AIR.defaultBlockState());
                    } else if (distance > 3.0 && distance <= 4.0 && dy >= -1 && dy <= 1) {
                        level.setBlockAndUpdate(mutable, Blocks.BEDROCK.defaultBlockState());
                    }
                }
            }
        }

        // Each cardinal rim cell at portal level gets bedrock with a torch on top, replacing the
        // rim bedrock above it.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos torchPos = center.relative(direction, END_EXIT_PORTAL_RADIUS);
            level.setBlockAndUpdate(torchPos, Blocks.BEDROCK.defaultBlockState());
            level.setBlockAndUpdate(torchPos.above(), Blocks.TORCH.defaultBlockState());
        }
    }

    private static void buildStackedEndGateway(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        // A 3x5x3 block; only the centre becomes a gateway.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    mutable.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    boolean gateway = dx == 0 && dy == 0 && dz == 0;
                    // Bedrock closes both ends: the centre column and its four side neighbours at
                    // two above and two below.
                    boolean bedrock = ((Math.abs(dx) + Math.abs(dz) == 1 && Math.abs(dy) == 2)
                            || (dx == 0 && dz == 0 && Math.abs(dy) == 2));

                    level.setBlockAndUpdate(mutable, gateway
                            ? Blocks.END_GATEWAY.defaultBlockState()
                            : bedrock
                                ? Blocks.BEDROCK.defaultBlockState()
                                : Blocks.AIR.defaultBlockState());
                }
            }
        }

        // The block entity exists only once the gateway block has been placed above.
        BlockEntity blockEntity = level.getBlockEntity(center);
        if (blockEntity instanceof TheEndGatewayBlockEntity gateway){
            // The exit is set to x 768 at the gateway's height, z 0.
            gateway.setExitPosition(new BlockPos(768, center.getY(), 0), false);
            gateway.setChanged();
        }
    }

    private static boolean shouldBlendTopTransition(int dstY, int dstMaxY) {
        // True for every row at or above dstMaxY - band.
        int band = netherTerrainTransitionBand();
        return dstY >= dstMaxY - band;
    }

    private static boolean shouldCarveTransitionAir(int x, int y, int z, int dstMaxY) {
        int bandTop = dstMaxY;
        int band = netherTerrainTransitionBand();
        int bandBottom = dstMaxY - band;
        // Rows outside the band are clamped to its edges before depth is computed.
        int clampedY = Mth.clamp(y, bandBottom, bandTop);
        int fromTop = bandTop - clampedY;
        double depth = (bandTop - clampedY) / (double) Math.max(1, band);

        // The ceiling relief varies between 4 and 19 across x and z, so the band's top is uneven.
        double ceilingRelief = 4.0
            + (sampleSmoothNoise2D(x * 0.052, z * 0.052) * 10.0)
            + (sampleSmoothNoise2D((x * 0.11) + 19.0, (z * 0.11) - 31.0) * 5.0);
        double tunnel = sampleSmoothNoise3D(x * 0.052, y * 0.070, z * 0.052);
        double broadTunnel = sampleSmoothNoise3D((x * 0.023) + 7.0, y * 0.038, (z * 0.023) - 13.0);
        double shaft = sampleSmoothNoise2D((x * 0.030) - 29.0, (z * 0.030) + 41.0);

        // In the top relief zone, air breaks through only where shaft and tunnel noise are both
        // high.
        if (fromTop < ceilingRelief * 0.35) {
            return shaft > 0.920 && tunnel > 0.60;
        }

        double ceilingPenalty = fromTop < ceilingRelief ? 0.12 : 0.0;
        // Example: depth 0.5 and no ceiling penalty give 0.66 - 0.08 = 0.58; deeper rows carve
        // more easily.
        double threshold = 0.66 - (depth * 0.16) + ceilingPenalty;
        boolean cavern = (tunnel * 0.58) + (broadTunnel * 0.42) > threshold;
        // Connector shafts add openings near the ceiling where both noises are high.
        boolean connector = shaft > 0.800 && broadTunnel > 0.430 && fromTop < ceilingRelief + 12.0;
        return cavern || connector;
    }

    private static BlockState pickTransitionFillState(int x, int y, int z, int dstMaxY) {
        // The fill depends on depth: the upper 22% mixes deepslate, tuff, blackstone and basalt
        // into netherrack, the next band adds glowstone and basalt, and deeper rows are mostly
        // netherrack.
        int band = netherTerrainTransitionBand();
        int bandBottom = dstMaxY - band;
        int clampedY = Mth.clamp(y, bandBottom, dstMaxY);
        double depth = (dstMaxY - clampedY) / (double) Math.max(1, band);

        double matRoll = sampleSmoothNoise3D((x * 0.11) + 17.0, (y * 0.13) + 23.0, (z * 0.11) + 31.0);
        if (depth < 0.22) {
            if (matRoll > 0.94) {
                return Blocks.BASALT.defaultBlockState();
            }
            if (matRoll > 0.78) {
                return Blocks.BLACKSTONE.defaultBlockState();
            }
            if (matRoll < 0.18) {
                return Blocks.DEEPSLATE.defaultBlockState();
            }
            if (matRoll < 0.30) {
                return Blocks.TUFF.defaultBlockState();
            }
            return Blocks.NETHERRACK.defaultBlockState();
        }

        if (depth < 0.45) {
            if (matRoll > 0.968) {
                return Blocks.GLOWSTONE.defaultBlockState();
            }
            if (matRoll > 0.83) {
                return Blocks.BASALT.defaultBlockState();
            }
            return Blocks.NETHERRACK.defaultBlockState();
        }

        if (matRoll > 0.90) {
            return Blocks.BASALT.defaultBlockState();
        }
        if (matRoll < 0.05) {
            return Blocks.BLACKSTONE.defaultBlockState();
        }
        return Blocks.NETHERRACK.defaultBlockState();
    }

    /**
     * Hash 3D determinístico usado para montar ruído suave de forma estável.
     */
    private static double sampleStableNoise3D(int x, int y, int z) {
        // Deterministic hash of the three integer coordinates: the same input always gives the
        // same value, with no world seed involved.
        long h = 1469598103934665603L;
        h ^= x;
        h *= 1099511628211L;
        h ^= y * 31L;
        h *= 1099511628211L;
        h ^= z * 17L;
        h *= 1099511628211L;
        // floorMod keeps the value non-negative, so results fall in [0, 1) in steps of 0.0001.
        return Math.floorMod(h, 10_000L) / 10_000.0;
    }

    private static double sampleSmoothNoise2D(double x, double z) {
        // Bilinear blend of the hash at four corners with smoothstep weights; output stays in [0,
        // 1) and changes continuously.
        int x0 = Mth.floor(x);
        int z0 = Mth.floor(z);
        double fx = smoothStep(x - x0);
        double fz = smoothStep(z - z0);

        double c00 = sampleStableNoise3D(x0, 0, z0);
        double c10 = sampleStableNoise3D(x0 + 1, 0, z0);
        double c01 = sampleStableNoise3D(x0, 0, z0 + 1);
        double c11 = sampleStableNoise3D(x0 + 1, 0, z0 + 1);

        return lerp(fz, lerp(fx, c00, c10), lerp(fx, c01, c11));
    }

    private static double sampleSmoothNoise3D(double x, double y, double z) {
        // Trilinear version over eight corners, with y as the extra axis.
        int x0 = Mth.floor(x);
        int y0 = Mth.floor(y);
        int z0 = Mth.floor(z);
        double fx = smoothStep(x - x0);
        double fy = smoothStep(y - y0);
        double fz = smoothStep(z - z0);

        double c000 = sampleStableNoise3D(x0, y0, z0);
        double c100 = sampleStableNoise3D(x0 + 1, y0, z0);
        double c010 = sampleStableNoise3D(x0, y0 + 1, z0);
        double c110 = sampleStableNoise3D(x0 + 1, y0 + 1, z0);
        double c001 = sampleStableNoise3D(x0, y0, z0 + 1);
        double c101 = sampleStableNoise3D(x0 + 1, y0, z0 + 1);
        double c011 = sampleStableNoise3D(x0, y0 + 1, z0 + 1);
        double c111 = sampleStableNoise3D(x0 + 1, y0 + 1, z0 + 1);

        double x00 = lerp(fx, c000, c100);
        double x10 = lerp(fx, c010, c110);
        double x01 = lerp(fx, c001, c101);
        double x11 = lerp(fx, c011, c111);
        return lerp(fz, lerp(fy, x00, x10), lerp(fy, x01, x11));
    }

    private static double smoothStep(double t) {
        // Smoothstep: 0.5 maps to 0.5 and 0.25 to 0.15625.
        return t * t * (3.0 - (2.0 * t));
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    private static void scheduleFluidRetickIfNeeded(
            ServerLevel level,
            BlockPos.MutableBlockPos pos,
            BlockState state,
            int localX,
            int localZ,
            boolean stateChanged
    ) {
        // Unchanged blocks need no tick.
        if (!stateChanged) {
            return;
        }

        FluidState fluid = state.getFluidState();
        if (fluid.isEmpty()) {
            return;
        }

        boolean edge = localX == 0 || localX == 15 || localZ == 0 || localZ == 15;
        // Interior sources are left alone; flowing fluid and anything at the chunk border get a
        // tick.
        if (!edge && fluid.isSource()) {
            return;
        }

        // The delay is 20 ticks for lava and 5 for other fluids.
        int delay = fluid.is(FluidTags.LAVA) ? 20 : 5;
        BlockPos base = pos.immutable();
        level.scheduleTick(base, fluid.getType(), delay);

        // Lava at the border also wakes its six neighbours a few ticks later.
        if (edge && fluid.is(FluidTags.LAVA)) {
            level.scheduleTick(base.north(), fluid.getType(), delay + 2);
            level.scheduleTick(base.south(), fluid.getType(), delay + 2);
            level.scheduleTick(base.east(), fluid.getType(), delay + 2);
            level.scheduleTick(base.west(), fluid.getType(), delay + 2);
            level.scheduleTick(base.above(), fluid.getType(), delay + 3);
            level.scheduleTick(base.below(), fluid.getType(), delay + 3);
        }
    }

    private static int mapNetherYToDeepY(int netherY, int dstMinY, int dstMaxY, int srcMinY, int srcMaxY) {
        // Proportional map from the source range onto the destination band: with source 0..255 and
        // band -320..-65, source 0 maps to -320 and source 255 to -65.
        if (srcMaxY <= srcMinY) {
            return dstMinY;
        }
        int span = dstMaxY - dstMinY;
        if (span <= 0) {
            return dstMinY;
        }
        double t = (netherY - srcMinY) / (double) (srcMaxY - srcMinY);
        return Mth.clamp(dstMinY + Mth.floor(t * span), dstMinY, dstMaxY);
    }

    private static void importNetherMobPopulationIntoChunk(ServerLevel overworld, LevelChunk overworldChunk) {
        ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
        if (nether == null) {
            return;
        }

        ChunkPos pos = overworldChunk.getPos();
        LevelChunk netherChunk = nether.getChunkSource().getChunkNow(pos.x, pos.z);
        if (netherChunk == null) {
            return;
        }

        int dstMinY = overworld.getMinBuildHeight();
        int dstMaxY = effectiveNetherLayerThresholdY(overworld);
        int srcMinY = nether.getMinBuildHeight();
        int srcMaxY = Math.min(nether.getMaxBuildHeight() - 1, srcMinY + (dstMaxY - dstMinY));
        AABB chunkBox = new AABB(
            pos.getMinBlockX(), srcMinY, pos.getMinBlockZ(),
            pos.getMaxBlockX() + 1, srcMaxY + 1, pos.getMaxBlockZ() + 1
        );

        int imported = 0;
        for (Mob sourceMob : nether.getEntitiesOfClass(Mob.class, chunkBox, mob -> shouldMirrorNetherMob(mob, nether))) {
            // Com limite 0 o laço encerra antes de importar qualquer mob.
            if (imported >= MAX_MIRRORED_NETHER_ENTITIES_PER_CHUNK) {
                break;
            }
            Mob cloned = cloneMobToDeepOverworld(sourceMob, overworld, dstMinY, dstMaxY, srcMinY, srcMaxY);
            if (cloned != null && overworld.addFreshEntity(cloned)) {
                imported++;
            } else if (cloned != null) {
                cloned.discard();
            }
        }
    }

    private static boolean shouldMirrorNetherMob(Mob mob, ServerLevel nether) {
        if (!mob.isAlive() || mob.isPersistenceRequired()) {
            return false;
        }
        if (mob.getType().getCategory() != MobCategory.MONSTER) {
            return false;
        }
        if (mob.getType() == EntityType.ENDER_DRAGON || mob.getType() == EntityType.WITHER) {
            return false;
        }
        return nether.getRandom().nextFloat() < 0.45f;
    }

    @SuppressWarnings("unchecked")
    private static Mob cloneMobToDeepOverworld(Mob source, ServerLevel overworld, int dstMinY, int dstMaxY, int srcMinY, int srcMaxY) {
        EntityType<? extends Mob> type = (EntityType<? extends Mob>) source.getType();
        Mob target = type.create(overworld);
        if (target == null) {
            return null;
        }

        CompoundTag nbt = source.saveWithoutId(new CompoundTag());
        target.load(nbt);

        int mappedY = mapNetherYToDeepY(Mth.floor(source.getY()), dstMinY, dstMaxY, srcMinY, srcMaxY);
        BlockPos spawnPos = new BlockPos(Mth.floor(source.getX()), mappedY, Mth.floor(source.getZ()));
        if (!overworld.getWorldBorder().isWithinBounds(spawnPos)) {
            target.discard();
            return null;
        }

        if (!overworld.getBlockState(spawnPos).isAir() || !overworld.getBlockState(spawnPos.above()).isAir()) {
            target.discard();
            return null;
        }

        target.moveTo(source.getX(), mappedY, source.getZ(), source.getYRot(), source.getXRot());
        target.setPortalCooldown();
        if (!target.checkSpawnObstruction(overworld)) {
            target.discard();
            return null;
        }
        return target;
    }

    private static boolean isWaterLike(ServerLevel level, BlockPos pos) {
        // Counts water, bubble columns and any water-tagged fluid, including waterlogged blocks.
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.WATER)
            || state.is(Blocks.BUBBLE_COLUMN)
            || level.getFluidState(pos).is(FluidTags.WATER);
    }

    private static void configureImportedBlazeSpawner(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        // Acts only when the spot holds a spawner block entity.
        if (blockEntity instanceof SpawnerBlockEntity spawnerEntity) {
            BaseSpawner spawner = spawnerEntity.getSpawner();
            spawner.setEntityId(EntityType.BLAZE, level, level.getRandom(), pos);
            blockEntity.setChanged();
        }
    }

    private static boolean copyImportedBlockEntityData(
        ServerLevel overworld,
        LevelChunk overworldChunk,
        BlockPos dstPos,
        ServerLevel nether,
        LevelChunk netherChunk,
        BlockPos srcPos,
        BlockState sourceState
    ) {
        BlockEntity targetBlockEntity = overworld.getBlockEntity(dstPos);
        // If the destination has no block entity, the block is written again to create one.
        if (targetBlockEntity == null) {
            setChunkBlock(overworldChunk, dstPos, sourceState);
            targetBlockEntity = overworld.getBlockEntity(dstPos);
            if (targetBlockEntity == null) {
                return false;
            }
        }

        // Reads the source data in its save form.
        CompoundTag sourceTag = netherChunk.getBlockEntityNbtForSaving(srcPos, nether.registryAccess());
        if (sourceTag == null) {
            sourceTag = buildFallbackBlockEntityTag(overworld, dstPos, sourceState);
            if (sourceTag == null) {
                // Spawner sem NBT: inicializa a BlockEntity com o tipo Blaze correto.
                if (sourceState.is(Blocks.SPAWNER)) {
                    configureImportedBlazeSpawner(overworld, dstPos);
                    return true;
                }
                return false;
            }
        }

        // The position keys are overwritten so the data lands at the destination.
        sourceTag.putInt("x", dstPos.getX());
        sourceTag.putInt("y", dstPos.getY());
        sourceTag.putInt("z", dstPos.getZ());
        // Loading the data needs the registry access for item components.
        targetBlockEntity.loadWithComponents(sourceTag, overworld.registryAccess());
        targetBlockEntity.setChanged();
        return true;
    }

    private static CompoundTag buildFallbackBlockEntityTag(ServerLevel overworld, BlockPos dstPos, BlockState sourceState) {
        // Only chests, trapped chests and barrels get fallback data.
        if (!sourceState.is(Blocks.CHEST) && !sourceState.is(Blocks.TRAPPED_CHEST) && !sourceState.is(Blocks.BARREL)) {
            return null;
        }

        String lootTable = chooseFallbackNetherLootTable(overworld, dstPos);
        if (lootTable == null) {
            return null;
        }

        CompoundTag tag = new CompoundTag();
        // Trapped chests also get the chest id.
        tag.putString("id", sourceState.is(Blocks.BARREL) ? "minecraft:barrel" : "minecraft:chest");
        tag.putString("LootTable", lootTable);
        // Each container gets its own random loot seed.
        tag.putLong("LootTableSeed", overworld.getRandom().nextLong());
        return tag;
    }

    private static String chooseFallbackNetherLootTable(ServerLevel level, BlockPos pos) {
        // The fortress check runs before the bastion check.
        if (isFortressArea(level, pos)) {
            return "minecraft:chests/nether_bridge";
        }
        if (isBastionArea(level, pos)) {
            return "minecraft:chests/bastion_other";
        }
        return null;
    }

    // Detecta blocos do overworld vanilla abaixo do threshold.
    private static boolean hasDeepOverworldLeak(ServerLevel level, LevelChunk chunk) {
        // With the threshold at or below the floor there is nothing to sample.
        int threshold = effectiveNetherLayerThresholdY(level);
        int minY = level.getMinBuildHeight();
        if (threshold <= minY) {
            return false;
        }
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Samples a 3x3 grid of columns (x and z 1, 6, 11) every 24 rows from 4 above the floor to
        // the threshold.
        for (int x = 1; x < 16; x += 5) {
            for (int z = 1; z < 16; z += 5) {
                for (int y = minY + 4; y <= threshold; y += 24) {
                    cursor.set(baseX + x, y, baseZ + z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.is(Blocks.STONE)
                            || state.is(Blocks.DEEPSLATE)
                            || state.is(Blocks.DIRT)
                            || state.is(Blocks.GRASS_BLOCK)
                            || state.is(Blocks.GRAVEL)
                            || state.is(Blocks.SAND)
                            || state.is(Blocks.TUFF)
                            || state.is(Blocks.DRIPSTONE_BLOCK)
                            || state.is(Blocks.WATER)
                            || level.getFluidState(cursor).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Detecta água no chunk e nos quatro vizinhos carregados, do fundo do mundo
     * até 512 blocos acima do threshold da layer do nether.
     */
    private static boolean hasWaterCascadeLeak(ServerLevel level, LevelChunk chunk) {
        int threshold = effectiveNetherLayerThresholdY(level);
        int minY = level.getMinBuildHeight();
        int maxY = Math.min(threshold + WATER_CASCADE_SOURCE_SCAN_ABOVE_THRESHOLD, level.getMaxBuildHeight() - 1);
        if (maxY < minY) {
            return false;
        }

        ChunkPos center = chunk.getPos();
        // Checks the chunk and its four neighbours; neighbours that are not loaded are skipped.
        ChunkPos[] scanChunks = new ChunkPos[] {
            center,
            new ChunkPos(center.x + 1, center.z),
            new ChunkPos(center.x - 1, center.z),
            new ChunkPos(center.x, center.z + 1),
            new ChunkPos(center.x, center.z - 1),
        };

        for (ChunkPos scanPos : scanChunks) {
            LevelChunk scanChunk = scanPos.equals(center) ? chunk : level.getChunkSource().getChunkNow(scanPos.x, scanPos.z);
            if (scanChunk == null) continue;

            LevelChunkSection[] sections = scanChunk.getSections();
            int minSectionIdx = scanChunk.getSectionIndex(minY);
            int maxSectionIdx = scanChunk.getSectionIndex(maxY);
            for (int si = Math.max(0, minSectionIdx); si <= Math.min(sections.length - 1, maxSectionIdx); si++) {
                LevelChunkSection section = sections[si];
                if (section == null || section.hasOnlyAir()) continue;

                // Palette check, so true can also come from water the section no longer holds.
                if (section.maybeHas(state -> state.getFluidState().is(FluidTags.WATER))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasEndLayerWaterLeak(ServerLevel level, LevelChunk chunk) {
        // Empty or missing band ranges report no leak.
        int minY = effectiveEndLayerMinY(level);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, effectiveEndLayerMaxY(level));
        if (maxY < minY) {
            return false;
        }

        LevelChunkSection[] sections = chunk.getSections();
        int minSectionIdx = chunk.getSectionIndex(minY);
        int maxSectionIdx = chunk.getSectionIndex(maxY);
        for (int si = Math.max(0, minSectionIdx); si <= Math.min(sections.length - 1, maxSectionIdx); si++) {
            LevelChunkSection section = sections[si];
            if (section == null || section.hasOnlyAir()) continue;

            if (section.maybeHas(state -> state.getFluidState().is(FluidTags.WATER))) {
                return true;
            }
        }
        return false;
    }

    private static void cleanupEndLayerWaterInChunk(ServerLevel level, LevelChunk chunk) {
        // A full per-block pass over the End band, with no palette pre-check.
        int minY = effectiveEndLayerMinY(level);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, effectiveEndLayerMaxY(level));
        if (maxY < minY) {
            return;
        }

        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        boolean changed = false;

        for (int x = 0; x < 16; x++) {
            for (int z = 0; z < 16; z++) {
                for (int y = minY; y <= maxY; y++) {
                    cursor.set(baseX + x, y, baseZ + z);
                    if (isWaterLike(level, cursor)) {
                        setChunkBlock(chunk, cursor, Blocks.AIR.defaultBlockState());
                        changed = true;
                    }
                }
            }
        }

        if (changed) {
            chunk.setUnsaved(true);
        }
    }

    private static void markChunkPlayerEdited(ServerLevel level, BlockPos pos) {
        int threshold = effectiveNetherLayerThresholdY(level);
        // Edits more than 16 rows above the threshold are ignored; with threshold -97 and floor
        // -64, the cutoff -81 is under the floor, so no edit marks a chunk.
        if (pos.getY() > threshold + 16) {
            return;
        }

        long packed = new ChunkPos(pos).toLong();
        PLAYER_EDITED_DEEP_CHUNKS.add(packed);
        // The chunk is also marked imported so processing never imports over the edit.
        NETHER_IMPORTED_CHUNKS.add(packed);
        markLayeredPersistentDataDirty();
    }

    private static void playWaterEvaporationFeedback(ServerLevel level, BlockPos pos) {
        // Sound and smoke only; the block itself is unchanged.
        level.playSound(null, pos, SoundEvents.FIRE_EXTINGUISH, SoundSource.BLOCKS, 0.6F, 2.3F);
        level.sendParticles(
            ParticleTypes.LARGE_SMOKE,
            pos.getX() + 0.5,
            pos.getY() + 1.0,
            pos.getZ() + 0.5,
            8,
            0.25,
            0.15,
            0.25,
            0.01
        );
    }

    private static boolean isReplacementSpawnType(MobSpawnType spawnType) {
        return spawnType == MobSpawnType.NATURAL
            || spawnType == MobSpawnType.CHUNK_GENERATION
            || spawnType == MobSpawnType.STRUCTURE;
    }

    private static boolean isNetherNativeHostile(EntityType<?> type) {
        return type == EntityType.ZOMBIFIED_PIGLIN
            || type == EntityType.PIGLIN
            || type == EntityType.MAGMA_CUBE
            || type == EntityType.BLAZE
            || type == EntityType.WITHER_SKELETON
            || type == EntityType.ENDERMAN
            || type == EntityType.GHAST;
    }

    private static boolean isDeepLayerMonster(Mob mob) {
        // Any live monster-category mob counts toward the band cap, whatever spawned it.
        return mob.isAlive() && mob.getType().getCategory() == MobCategory.MONSTER;
    }

    private static boolean isEndLayerMonster(Mob mob) {
        return mob.isAlive() && mob.getType().getCategory() == MobCategory.MONSTER;
    }

    private static Mob pickCompatibleNetherReplacement(ServerLevel level, FinalizeSpawnEvent event) {
        BlockPos originalPos = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        for (int attempt = 0; attempt < 4; attempt++) {
            EntityType<? extends Mob> candidateType = pickDeepNetherSpawnChoice(level, originalPos).type();
            Mob candidate = candidateType.create(level);
            if (candidate == null) {
                continue;
            }

            BlockPos spawnPos = candidateType == EntityType.GHAST
                ? findOpenGhastSpawnPos(level, BlockPos.containing(event.getX(), event.getY(), event.getZ()))
                : BlockPos.containing(event.getX(), event.getY(), event.getZ());
            if (spawnPos == null) {
                candidate.discard();
                continue;
            }
            if (!isValidDeepSpawnLocation(level, spawnPos, candidateType)) {
                candidate.discard();
                continue;
            }

            candidate.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, event.getEntity().getYRot(), event.getEntity().getXRot());
            if (candidate.checkSpawnObstruction(level)) {
                return candidate;
            }
            candidate.discard();
        }
        return null;
    }

    private static boolean isValidDeepSpawnLocation(ServerLevel level, BlockPos pos, EntityType<? extends Mob> type) {
        // Feet and head must be air without fluid; flyers need nothing below, others need a
        // fluid-free, motion-blocking floor.
        BlockPos above = pos.above();
        if (!level.getBlockState(pos).isAir() || !level.getBlockState(above).isAir()) {
            return false;
        }
        if (!level.getFluidState(pos).isEmpty() || !level.getFluidState(above).isEmpty()) {
            return false;
        }

        boolean flyer = FlyingMob.class.isAssignableFrom(type.getBaseClass())
            || type == EntityType.GHAST
            || type == EntityType.BLAZE;
        if (flyer) {
            return true;
        }

        BlockPos below = pos.below();
        return level.getBlockState(below).blocksMotion() && level.getFluidState(below).isEmpty();
    }

    private static BlockPos findOpenGhastSpawnPos(ServerLevel level, BlockPos base) {
        // Tries up to 42 random spots within 16 blocks horizontally and 8 to 56 above the base,
        // clamped to the build range.
        int minY = Math.max(level.getMinBuildHeight() + 16, base.getY() + 8);
        int maxY = Math.min(level.getMaxBuildHeight() - 12, base.getY() + 56);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int i = 0; i < 42; i++) {
            int x = base.getX() + level.getRandom().nextInt(33) - 16;
            int y = Mth.nextInt(level.getRandom(), minY, maxY);
            int z = base.getZ() + level.getRandom().nextInt(33) - 16;
            cursor.set(x, y, z);
            // A spot needs a fully air 5x5x5 cube and air directly under its centre.
            if (!isOpenAirCube(level, cursor, 2)) {
                continue;
            }
            if (level.getBlockState(cursor.below()).isAir()) {
                return cursor.immutable();
            }
        }

        return null;
    }

    private static boolean isOpenAirCube(ServerLevel level, BlockPos center, int radius) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dy = -radius; dy <= radius; dy++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.getBlockState(cursor).isAir()) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    private static EntityType<? extends Mob> pickNetherReplacement(ServerLevel level) {
        // Cumulative roll: 0..95 zombified piglin, 96..129 magma cube, 130..155 ghast, 156..163
        // enderman; for example 129 gives magma cube.
        int roll = level.getRandom().nextInt(NETHER_SPAWN_WEIGHT_TOTAL);
        int cursor = 0;
        for (NetherSpawnEntry entry : NETHER_SPAWN_REPLACEMENTS) {
            cursor += entry.weight();
            if (roll < cursor) {
                return entry.type();
            }
        }
        return EntityType.ZOMBIFIED_PIGLIN;
    }

    private static SpawnChoice pickDeepNetherSpawnChoice(ServerLevel level, BlockPos pos) {
        return pickDeepNetherSpawnChoice(level, pos, isFortressArea(level, pos));
    }

    private static SpawnChoice pickDeepNetherSpawnChoice(ServerLevel level, BlockPos pos, boolean fortressArea) {
        // Order: fortress surroundings give blaze or wither skeleton packs of 1 to 2; otherwise
        // the source biome's monster list; otherwise the weighted fallback with packs of 1 to 4.
        if (fortressArea) {
            return new SpawnChoice(pickFortressReplacement(level), 1, 2);
        }

        // The biome is read at the position mapped into the Nether source.
        SpawnChoice biomeChoice = pickSourceBiomeMonster(level, getNetherDimensionKey(), mapStackedPosToSourcePos(level, pos, LevelStem.NETHER));
        if (biomeChoice != null) {
            return biomeChoice;
        }

        return new SpawnChoice(pickNetherReplacement(level), 1, 4);
    }

    private static SpawnChoice pickStackedEndSpawnChoice(ServerLevel level, BlockPos pos) {
        // The End falls back to endermen in packs of 1 to 4.
        SpawnChoice biomeChoice = pickSourceBiomeMonster(level, getEndDimensionKey(), mapStackedPosToSourcePos(level, pos, LevelStem.END));
        if (biomeChoice != null) {
            return biomeChoice;
        }

        return new SpawnChoice(EntityType.ENDERMAN, 1, 4);
    }

    private static SpawnChoice pickSourceBiomeMonster(ServerLevel overworld, ResourceKey<Level> sourceKey, BlockPos sourcePos) {
        if (sourceKey == null) {
            return null;
        }
        // The biome comes from the live source level at the mapped position.
        ServerLevel sourceLevel = overworld.getServer().getLevel(sourceKey);
        if (sourceLevel == null) {
            return null;
        }

        WeightedRandomList<MobSpawnSettings.SpawnerData> spawns = sourceLevel.getBiome(sourcePos).value().getMobSettings().getMobs(MobCategory.MONSTER);
        if (spawns.isEmpty()) {
            return null;
        }

        // Up to 8 draws; non-monsters, the dragon, the wither and non-Mob types are redrawn.
        for (int i = 0; i < MAX_BIOME_SPAWN_PICK_ATTEMPTS; i++) {
            MobSpawnSettings.SpawnerData data = spawns.getRandom(overworld.getRandom()).orElse(null);
            if (data == null) {
                continue;
            }
            if (data.type.getCategory() != MobCategory.MONSTER || data.type == EntityType.ENDER_DRAGON || data.type == EntityType.WITHER) {
                continue;
            }
            if (!Mob.class.isAssignableFrom(data.type.getBaseClass())) {
                continue;
            }
            // The cast holds because the base class was checked to be a Mob above.
            @SuppressWarnings("unchecked")
            EntityType<? extends Mob> mobType = (EntityType<? extends Mob>) data.type;
            return new SpawnChoice(mobType, data.minCount, data.maxCount);
        }
        return null;
    }

    private static boolean isSourceBiomeMonsterType(ServerLevel overworld, ResourceKey<Level> sourceKey, BlockPos sourcePos, EntityType<?> type) {
        if (sourceKey == null) {
            return false;
        }
        ServerLevel sourceLevel = overworld.getServer().getLevel(sourceKey);
        if (sourceLevel == null || type.getCategory() != MobCategory.MONSTER) {
            return false;
        }
        WeightedRandomList<MobSpawnSettings.SpawnerData> spawns = sourceLevel.getBiome(sourcePos).value().getMobSettings().getMobs(MobCategory.MONSTER);
        for (MobSpawnSettings.SpawnerData data : spawns.unwrap()) {
            if (data.type == type) {
                return true;
            }
        }
        return false;
    }

    private static BlockPos mapDeepPosToNetherPos(ServerLevel overworld, BlockPos deepPos) {
        ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
        if (nether == null) {
            return deepPos;
        }

        int srcMinY = nether.getMinBuildHeight();
        int srcMaxY = nether.getMaxBuildHeight() - 1;
        // Uses the threshold as the destination top and tectonicMinY as the bottom, matching the
        // import mapping.
        int srcY = mapDeepYToNetherY(deepPos.getY(), effectiveNetherLayerThresholdY(overworld), srcMinY, srcMaxY, srcMaxY - srcMinY + 1);
        return new BlockPos(deepPos.getX(), srcY, deepPos.getZ());
    }

    private static BlockPos mapSourceNetherPosToStackedPos(ServerLevel overworld, BlockPos sourcePos) {
        ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
        if (nether == null) {
            return sourcePos;
        }

        int srcMinY = nether.getMinBuildHeight();
        int srcMaxY = nether.getMaxBuildHeight() - 1;
        // Inverse mapping for locate results: the source range is scaled into the Nether band's
        // min to max.
        int stackedMinY = effectiveNetherLayerMinY(overworld);
        int stackedMaxY = effectiveNetherLayerMaxY(overworld);
        int stackedY = mapNetherYToDeepY(sourcePos.getY(), stackedMinY, stackedMaxY, srcMinY, srcMaxY);
        return new BlockPos(sourcePos.getX(), stackedY, sourcePos.getZ());
    }

    private static BlockPos mapStackedEndPosToSourceEndPos(ServerLevel overworld, BlockPos stackedPos) {
        ServerLevel end = getSourceLevel(overworld.getServer(), LevelStem.END);
        int endStart = effectiveEndLayerMinY(overworld);
        if (end == null) {
            // Without a source level the offset is taken from 0 and kept non-negative.
            return new BlockPos(stackedPos.getX(), Math.max(0, stackedPos.getY() - endStart), stackedPos.getZ());
        }

        // Offset mapping: stacked Y minus band start plus source floor, clamped. With start 320
        // and End 0..256, stacked 400 gives 80.
        int sourceY = Mth.clamp(
            stackedPos.getY() - endStart + end.getMinBuildHeight(),
            end.getMinBuildHeight(),
            end.getMaxBuildHeight() - 1
        );
        return new BlockPos(stackedPos.getX(), sourceY, stackedPos.getZ());
    }

    private static BlockPos mapSourceEndPosToStackedPos(ServerLevel overworld, BlockPos sourcePos) {
        ServerLevel end = getSourceLevel(overworld.getServer(), LevelStem.END);
        int endStart = effectiveEndLayerMinY(overworld);
        if (end == null) {
            return new BlockPos(sourcePos.getX(), endStart + sourcePos.getY(), sourcePos.getZ());
        }

        // The reverse offset: source Y minus the source floor plus the band start.
        int stackedY = endStart + (sourcePos.getY() - end.getMinBuildHeight());
        return new BlockPos(sourcePos.getX(), stackedY, sourcePos.getZ());
    }

    // The band a dimension sits in (lower or upper) decides which mapping applies.
    private static BlockPos mapStackedPosToSourcePos(ServerLevel overworld, BlockPos stackedPos, ResourceKey<LevelStem> stem) {
        // Lower-band stems use the proportional Nether mapping; upper-band stems use the End
        // offset mapping.
        if (stem == LevelStem.NETHER) {
            return isStemInLowerBand(stem)
                ? mapDeepPosToNetherPos(overworld, stackedPos)
                : mapStackedEndPosToSourceEndPos(overworld, stackedPos);
        }
        if (stem == LevelStem.END) {
            return isStemInLowerBand(stem)
                ? mapDeepPosToNetherPos(overworld, stackedPos)
                : mapStackedEndPosToSourceEndPos(overworld, stackedPos);
        }
        return stackedPos;
    }

    private static BlockPos mapSourcePosToStackedPos(ServerLevel overworld, BlockPos sourcePos, ResourceKey<LevelStem> stem) {
        if (stem == LevelStem.NETHER) {
            return isStemInLowerBand(stem)
                ? mapSourceNetherPosToStackedPos(overworld, sourcePos)
                : mapSourceEndPosToStackedPos(overworld, sourcePos);
        }
        if (stem == LevelStem.END) {
            return isStemInLowerBand(stem)
                ? mapSourceNetherPosToStackedPos(overworld, sourcePos)
                : mapSourceEndPosToStackedPos(overworld, sourcePos);
        }
        return sourcePos;
    }

    private static EntityType<? extends Mob> pickFortressReplacement(ServerLevel level) {
        // Rolls 0..74 give a blaze and 75..99 a wither skeleton.
        int roll = level.getRandom().nextInt(FORTRESS_SPAWN_WEIGHT_TOTAL);
        int cursor = 0;
        for (NetherSpawnEntry entry : FORTRESS_SPAWN_REPLACEMENTS) {
            cursor += entry.weight();
            if (roll < cursor) {
                return entry.type();
            }
        }
        return EntityType.BLAZE;
    }

    private static boolean isFortressArea(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int fortressBlocks = 0;
        int fortressFenceLike = 0;
        // Scans a 15x9x15 box of 2025 blocks; it needs 26 brick-family blocks, 3 of them fences or
        // stairs.
        for (int dx = -7; dx <= 7; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -7; dz <= 7; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (state.is(Blocks.NETHER_BRICKS)
                        || state.is(Blocks.NETHER_BRICK_FENCE)
                        || state.is(Blocks.NETHER_BRICK_STAIRS)
                        || state.is(Blocks.NETHER_BRICK_SLAB)) {
                        fortressBlocks++;
                    }
                    if (state.is(Blocks.NETHER_BRICK_FENCE) || state.is(Blocks.NETHER_BRICK_STAIRS)) {
                        fortressFenceLike++;
                    }
                }
            }
        }
        return fortressBlocks >= 26 && fortressFenceLike >= 3;
    }

    private static boolean isBastionArea(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bastionBlocks = 0;
        // Scans a 13x7x13 box and returns true at the 14th blackstone-family block.
        for (int dx = -6; dx <= 6; dx++) {
            for (int dy = -3; dy <= 3; dy++) {
                for (int dz = -6; dz <= 6; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    BlockState state = level.getBlockState(cursor);
                    if (state.is(Blocks.BLACKSTONE)
                        || state.is(Blocks.POLISHED_BLACKSTONE_BRICKS)
                        || state.is(Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS)
                        || state.is(Blocks.GILDED_BLACKSTONE)) {
                        bastionBlocks++;
                        if (bastionBlocks >= 14) {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    private static PortalReference createPortalIfMissing(ServerLevel level, BlockPos safePos) {
        // Reuses a portal already near the target.
        PortalReference existing = findNearestPortal(level, safePos);
        if (existing != null) {
            return existing;
        }

        // The pocket is cleared first so the frame is not blocked.
        prepareArrivalPocket(level, safePos);
        // The frame origin is one block west and one below the target, giving a 4x5 obsidian frame
        // along X whose 2x3 interior covers the target and the block east of it.
        BlockPos base = safePos.offset(-1, -1, 0);
        BlockState obsidian = Blocks.OBSIDIAN.defaultBlockState();
        BlockState portal = Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, Direction.Axis.X);

        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 5; y++) {
                boolean frame = x == 0 || x == 3 || y == 0 || y == 4;
                BlockPos pos = base.offset(x, y, 0);
                level.setBlockAndUpdate(pos, frame ? obsidian : Blocks.AIR.defaultBlockState());
            }
        }
        for (int x = 1; x <= 2; x++) {
            for (int y = 1; y <= 3; y++) {
                level.setBlockAndUpdate(base.offset(x, y, 0), portal);
            }
        }
        level.playSound(null, safePos, SoundEvents.PORTAL_TRIGGER, SoundSource.BLOCKS, 0.9F, 1.0F);
        level.sendParticles(ParticleTypes.PORTAL, safePos.getX() + 0.5, safePos.getY() + 1.0, safePos.getZ() + 0.5, 32, 0.5, 0.9, 0.5, 0.05);
        // Searching again returns the normalized reference of the new portal.
        return findNearestPortal(level, safePos);
    }

    private static void prepareArrivalPocket(ServerLevel level, BlockPos center) {
        // Pockets in the Nether band use netherrack, glowstone and magma; elsewhere stone and
        // torches.
        boolean netherDepth = stackedBandForBlockY(center.getY()) == StackedBand.NETHER;
        BlockState floor = netherDepth ? Blocks.NETHERRACK.defaultBlockState() : Blocks.STONE.defaultBlockState();
        BlockState light = netherDepth ? Blocks.GLOWSTONE.defaultBlockState() : Blocks.TORCH.defaultBlockState();

        // An 8 by 7 floor under a 4-high air pocket; existing portal blocks are kept.
        for (int dx = -3; dx <= 4; dx++) {
            for (int dz = -3; dz <= 3; dz++) {
                level.setBlockAndUpdate(center.offset(dx, -1, dz), floor);
                for (int dy = 0; dy <= 3; dy++) {
                    BlockPos airPos = center.offset(dx, dy, dz);
                    if (!level.getBlockState(airPos).is(Blocks.NETHER_PORTAL)) {
                        level.setBlockAndUpdate(airPos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }

        if (netherDepth) {
            level.setBlockAndUpdate(center.offset(-3, 0, -3), Blocks.MAGMA_BLOCK.defaultBlockState());
            level.setBlockAndUpdate(center.offset(4, 0, 3), Blocks.MAGMA_BLOCK.defaultBlockState());
            level.setBlockAndUpdate(center.offset(-3, 2, 3), light);
            level.setBlockAndUpdate(center.offset(4, 2, -3), light);
        } else {
            level.setBlockAndUpdate(center.offset(-3, 0, -3), light);
            level.setBlockAndUpdate(center.offset(4, 0, 3), light);
        }
    }

    private static boolean hasNearbyPortal(ServerLevel level, BlockPos center) {
        return findNearestPortal(level, center) != null;
    }

    private static PortalReference findNearestPortal(ServerLevel level, BlockPos center) {
        BlockPos best = null;
        int bestDistance = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int dx = -6; dx <= 6; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -6; dz <= 6; dz++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (!level.getBlockState(cursor).is(Blocks.NETHER_PORTAL)) {
                        continue;
                    }
                    // Squared distance; ties keep the first block found in dx, dy, dz order.
                    int distance = dx * dx + dy * dy + dz * dz;
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = cursor.immutable();
                    }
                }
            }
        }
        return best == null ? null : normalizePortal(level, best);
    }

    /**
     * Collects same-axis portal blocks in the plane, within 3 horizontally and 4 vertically.
     */
    private static PortalReference normalizePortal(ServerLevel level, BlockPos portalBlock) {
        BlockState state = level.getBlockState(portalBlock);
        Direction.Axis axis = state.hasProperty(NetherPortalBlock.AXIS)
                ? state.getValue(NetherPortalBlock.AXIS)
                : Direction.Axis.X;
        int minX = portalBlock.getX();
        int maxX = portalBlock.getX();
        int minY = portalBlock.getY();
        int maxY = portalBlock.getY();
        int minZ = portalBlock.getZ();
        int maxZ = portalBlock.getZ();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -4; dy <= 4; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    cursor.set(portalBlock.getX() + dx, portalBlock.getY() + dy, portalBlock.getZ() + dz);
                    BlockState candidate = level.getBlockState(cursor);
                    if (!candidate.is(Blocks.NETHER_PORTAL) || !candidate.hasProperty(NetherPortalBlock.AXIS)) {
                        continue;
                    }
                    if (candidate.getValue(NetherPortalBlock.AXIS) != axis) {
                        continue;
                    }
                    if (axis == Direction.Axis.X && cursor.getZ() != portalBlock.getZ()) {
                        continue;
                    }
                    if (axis == Direction.Axis.Z && cursor.getX() != portalBlock.getX()) {
                        continue;
                    }
                    minX = Math.min(minX, cursor.getX());
                    maxX = Math.max(maxX, cursor.getX());
                    minY = Math.min(minY, cursor.getY());
                    maxY = Math.max(maxY, cursor.getY());
                    minZ = Math.min(minZ, cursor.getZ());
                    maxZ = Math.max(maxZ, cursor.getZ());
                }
            }
        }

        // Example: an X-axis portal filling x 10..11 and y 64..66 gives anchor (10, 64, z) and
        // arrival ((10 + 11) / 2 = 10, 64, z).
        BlockPos anchor = new BlockPos(minX, minY, minZ);
        BlockPos arrival;
        if (axis == Direction.Axis.X) {
            arrival = new BlockPos((minX + maxX) / 2, minY, minZ);
        } else {
            arrival = new BlockPos(minX, minY, (minZ + maxZ) / 2);
        }
        return new PortalReference(anchor, arrival);
    }

    private static boolean isUsablePortalArrival(ServerLevel level, BlockPos pos) {
        // Feet and head must be air or portal, the block below solid, no fluid, inside the world
        // border and strictly inside the build limits.
        if (!level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        if (pos.getY() <= level.getMinBuildHeight() || pos.getY() >= level.getMaxBuildHeight()) {
            return false;
        }
        return (level.getBlockState(pos).isAir() || level.getBlockState(pos).is(Blocks.NETHER_PORTAL))
                && (level.getBlockState(pos.above()).isAir() || level.getBlockState(pos.above()).is(Blocks.NETHER_PORTAL))
                && level.getBlockState(pos.below()).blocksMotion()
                && level.getFluidState(pos).isEmpty()
                && level.getFluidState(pos.above()).isEmpty();
    }

    private static BlockPos findSafeSurfacePortalTarget(ServerLevel level, BlockPos origin) {
        return findSafeBandPortalTarget(level, origin, LevelStem.OVERWORLD);
    }

    private static BlockPos findSafeBandPortalTarget(ServerLevel level, BlockPos origin, ResourceKey<LevelStem> stem) {
        BandRef band = bandForStem(stem);
        if (band == null) {
            return null;
        }
        // Keeps two rows of margin; a band thinner than that returns null.
        int highestY = Math.min(level.getMaxBuildHeight() - 3, band.maxYInclusive() - 2);
        int lowestY = Math.max(level.getMinBuildHeight() + 2, band.minY() + 2);
        if (highestY <= lowestY) {
            return null;
        }
        // Rings up to 12 blocks out, with each column scanned top-down.
        for (int radius = 0; radius <= 12; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    // Loads each column's chunk before reading it.
                    level.getChunk(x >> 4, z >> 4);
                    for (int y = highestY; y >= lowestY; y--) {
                        BlockPos feet = new BlockPos(x, y, z);
                        if (isNaturalPortalArrival(level, feet, band)) {
                            return feet;
                        }
                    }
                }
            }
        }
        // The fallback is the band's middle height at the origin, with no safety check.
        int fallbackY = Mth.clamp((band.minY() + band.maxYInclusive()) / 2, lowestY, highestY);
        return new BlockPos(origin.getX(), fallbackY, origin.getZ());
    }

    private static boolean isNaturalPortalArrival(ServerLevel level, BlockPos feet, BandRef band) {
        // Feet must be at least 2 above the band floor and 2 below its top, and bedrock floors are
        // refused.
        if (feet.getY() <= band.minY() + 1 || feet.getY() >= band.maxYInclusive() - 1) {
            return false;
        }
        BlockPos ground = feet.below();
        BlockState groundState = level.getBlockState(ground);
        return groundState.blocksMotion()
                && !groundState.is(Blocks.BEDROCK)
                && level.getBlockState(feet).isAir()
                && level.getBlockState(feet.above()).isAir()
                && level.getFluidState(feet).isEmpty()
                && level.getFluidState(feet.above()).isEmpty();
    }

    private static BlockPos findOverworldSurfaceTarget(ServerLevel overworld, BlockPos origin) {
        // Same search as the band target, but it returns null instead of a midpoint.
        BandRef overworldBand = bandForStem(LevelStem.OVERWORLD);
        if (overworldBand == null) {
            return null;
        }
        int maxY = Math.min(overworld.getMaxBuildHeight() - 3, overworldBand.maxYInclusive() - 2);
        int minY = Math.max(overworld.getMinBuildHeight() + 2, overworldBand.minY() + 2);
        for (int radius = 0; radius <= 12; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    overworld.getChunk(x >> 4, z >> 4);
                    for (int y = maxY; y >= minY; y--) {
                        BlockPos feet = new BlockPos(x, y, z);
                        if (isNaturalPortalArrival(overworld, feet, overworldBand)) {
                            return feet;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static BlockPos findSafeVerticalPortalTarget(ServerLevel level, BlockPos origin) {
        return findSafeBandPortalTarget(level, origin, LevelStem.NETHER);
    }

    private static BlockPos searchSafeAt(ServerLevel level, BlockPos origin, int y, int radius, int minY, int maxY) {
        if (y < minY || y > maxY) {
            return null;
        }
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) {
                if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                    continue;
                }
                BlockPos feet = new BlockPos(origin.getX() + dx, y, origin.getZ() + dz);
                if (level.getBlockState(feet).isAir() && level.getBlockState(feet.above()).isAir()) {
                    level.getChunk(feet);
                    return feet;
                }
            }
        }
        return null;
    }

    private static void prepareTectonicHeightConfig() {
        // Writes Tectonic's own config file in the config folder; the stack layout decides its
        // height limits.
        Path path = FMLPaths.CONFIGDIR.get().resolve("tectonic.json");
        EarlyHeightSettings settings = readEarlyHeightSettings();
        StackConfigStore.StackConfigData stackConfig = StackConfigStore.selectedForNextWorld();
        boolean shouldForceFromStack = shouldForceTectonicRewriteFromStack(stackConfig);
        try {
            Files.createDirectories(path.getParent());
            // An existing file is kept unless height management is on or the stack forces a
            // rewrite; even then, a matching min_y and max_y keeps it.
            if (Files.exists(path) && !settings.manageTectonicHeightConfig() && !shouldForceFromStack) {
                OptionalInt currentMinY = readTectonicGlobalTerrainInt(path, "min_y");
                OptionalInt currentMaxY = readTectonicGlobalTerrainInt(path, "max_y");
                boolean matches = currentMinY.isPresent()
                        && currentMaxY.isPresent()
                        && currentMinY.getAsInt() == settings.tectonicMinY()
                        && currentMaxY.getAsInt() == settings.tectonicMaxY();
                if (matches) {
                    LOGGER.info("Found existing tectonic.json matching requested bounds; preserving pack/user terrain config. min_y={}, max_y={}",
                            currentMinY.getAsInt(), currentMaxY.getAsInt());
                    return;
                }
                LOGGER.info("Found existing tectonic.json with stale bounds; rewriting from stack layout. existing min_y={}, max_y={} requested min_y={}, max_y={}",
                        currentMinY.isPresent() ? currentMinY.getAsInt() : "unknown",
                        currentMaxY.isPresent() ? currentMaxY.getAsInt() : "unknown",
                        settings.tectonicMinY(),
                        settings.tectonicMaxY());
            }
            // Every other case overwrites the whole file with the default template.
            Files.writeString(path, defaultTectonicConfig(settings));
            LOGGER.info("Prepared tectonic.json for Tectonic-owned generation: min_y={}, max_y={} forceFromStack={} stackMinOverride={} stackMaxOverride={} stack={}",
                    settings.tectonicMinY(), settings.tectonicMaxY(), shouldForceFromStack,
                    stackConfig.overworldMinYOverride(), stackConfig.overworldMaxYOverride(), stackConfig.stackTopToBottom());
        } catch (IOException exception) {
            LOGGER.error("Could not prepare tectonic.json", exception);
        }
    }

    private static EarlyHeightSettings readEarlyHeightSettings() {
        StackConfigStore.StackConfigData stackConfig = StackConfigStore.selectedForNextWorld();
        // Defaults: unmanaged, world from -336 to 320.
        EarlyHeightSettings defaults = new EarlyHeightSettings(false, -336, 320);
        Path path = FMLPaths.CONFIGDIR.get().resolve("tectoniclayers-common.toml");
        try {
            // This is a line-based key=value reader, not a full TOML parser. Section headers and
            // comments are dropped because they lack '=' or start with '#'. The key is the text
            // before the first '='. Quotes are stripped, and a later duplicate key wins. A
            // trailing inline comment stays in the value, so "5 # x" fails to parse as an int and
            // falls back. With no common file yet, every value takes its default and the stack
            // overrides still apply.
            Map<String, String> values = (Files.exists(path) ? java.nio.file.Files.readAllLines(path) : List.<String>of()).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#") && line.contains("="))
                    .collect(Collectors.toMap(
                            line -> line.substring(0, line.indexOf('=')).trim(),
                            line -> line.substring(line.indexOf('=') + 1).trim().replace("\"", ""),
                            (left, right) -> right));
            boolean manage = Boolean.parseBoolean(values.getOrDefault("manage_tectonic_height_config",
                    Boolean.toString(defaults.manageTectonicHeightConfig())));
            TectonicLayersConfig.OverworldHeightPreset preset = parseEarlyPreset(values.get("overworld_height_preset"));
            int presetMin = preset == TectonicLayersConfig.OverworldHeightPreset.CUSTOM
                    ? parseEarlyInt(values.get("overworld_min_y"), -336)
                    : preset.minY();
            int presetMax = preset == TectonicLayersConfig.OverworldHeightPreset.CUSTOM
                    ? parseEarlyInt(values.get("overworld_max_y"), 320)
                    : preset.maxY();
            // Stack overrides beat both preset and custom values.
            if (stackConfig.overworldMinYOverride() != null) {
                presetMin = stackConfig.overworldMinYOverride();
            }
            if (stackConfig.overworldMaxYOverride() != null) {
                presetMax = stackConfig.overworldMaxYOverride();
            }
            // Computed without a server, so source heights fall back to 256: a -64..320 Overworld
            // with a Nether below and End above gives -320..576.
            StackedLayout layout = computeStackedLayout(null, stackConfig, presetMin, presetMax);
            LOGGER.info("Resolved early height settings from stack/common config: stack={} minOverride={} maxOverride={} overworldMinY={} overworldMaxYExclusive={} worldMinY={} worldMaxYExclusive={} lower={}..{} upper={}..{}",
                    stackConfig.stackTopToBottom(),
                    stackConfig.overworldMinYOverride(),
                    stackConfig.overworldMaxYOverride(),
                    presetMin,
                    presetMax,
                    layout.worldMinY(),
                    layout.worldMaxYExclusive(),
                    layout.lowerMinY(),
                    layout.lowerMaxY(),
                    layout.upperMinY(),
                    layout.upperMaxY());
            // Tectonic's min and max are the bounds of the whole stacked world, not the Overworld
            // band's.
            return new EarlyHeightSettings(
                    manage,
                    layout.worldMinY(),
                    layout.worldMaxYExclusive());
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("Could not read early Tectonic Layers height config; using defaults before Tectonic loads.", exception);
            // Parse and IO failures fall back to the defaults.
            return defaults;
        }
    }

    private static boolean shouldForceTectonicRewriteFromStack(StackConfigStore.StackConfigData stackConfig) {
        // Any Overworld override, or a stack without the End, forces a rewrite.
        if (stackConfig.overworldMinYOverride() != null || stackConfig.overworldMaxYOverride() != null) {
            return true;
        }
        return !StackConfigStore.containsStem(stackConfig, LevelStem.END);
    }

    private static TectonicLayersConfig.OverworldHeightPreset parseEarlyPreset(String value) {
        if (value == null || value.isBlank()) {
            return TectonicLayersConfig.OverworldHeightPreset.STANDARD;
        }
        try {
            // Preset names must match an enum constant exactly; blank or unknown values mean
            // STANDARD.
            return TectonicLayersConfig.OverworldHeightPreset.valueOf(value);
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Unknown overworld_height_preset '{}' in early config; using STANDARD.", value);
            return TectonicLayersConfig.OverworldHeightPreset.STANDARD;
        }
    }

    private static int parseEarlyInt(String value, int fallback) {
        // Blank, missing or non-numeric values give the fallback.
        if (value == null || value.isBlank()) {
            return fallback;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException exception) {
            return fallback;
        }
    }

    private static OptionalInt readTectonicGlobalTerrainInt(Path path, String key) {
        try {
            JsonObject root = JsonParser.parseString(Files.readString(path)).getAsJsonObject();
            // A missing section or a non-primitive value gives empty.
            if (!root.has("global_terrain") || !root.get("global_terrain").isJsonObject()) {
                return OptionalInt.empty();
            }
            JsonObject terrain = root.getAsJsonObject("global_terrain");
            if (!terrain.has(key) || !terrain.get(key).isJsonPrimitive()) {
                return OptionalInt.empty();
            }
            // getAsInt on a non-numeric primitive throws and ends in the catch below.
            return OptionalInt.of(terrain.get(key).getAsInt());
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("Could not read {} from existing tectonic.json; preserving file unchanged.", key, exception);
            return OptionalInt.empty();
        }
    }

    private static String defaultTectonicConfig(EarlyHeightSettings settings) {
        // The template lists max_y before min_y, matching the order of the formatted arguments.
        return """
                {
                  "__notice": "Managed by Tectonic Layers step 1. Only Tectonic's own global_terrain height limits are changed.",
                  "biomes": {
                    "temperature_multiplier": 1.0,
                    "temperature_offset": 0.0,
                    "temperature_scale": 0.25,
                    "vegetation_multiplier": 1.0,
                    "vegetation_offset": 0.0,
                    "vegetation_scale": 0.25
                  },
                  "caves": {
                    "carvers_enabled": true,
                    "cheese_additive": 0.27,
                    "cheese_enabled": true,
                    "depth_cutoff_size": 0.1,
                    "depth_cutoff_start": 0.1,
                    "noodle_additive": -0.075,
                    "noodle_enabled": true,
                    "ore_fix": false,
                    "spaghetti_enabled": true
                  },
                  "continents": {
                    "continents_scale": 0.13,
                    "erosion_scale": 0.25,
                    "flat_terrain_skew": 0.1,
                    "jungle_pillars": true,
                    "ocean_offset": -0.8,
                    "ridge_scale": 0.25,
                    "river_ice": false,
                    "river_lanterns": true,
                    "rolling_hills": true,
                    "underground_rivers": true
                  },
                  "experimental": {},
                  "general": {
                    "mod_enabled": true,
                    "snow_start_offset": 128
                  },
                  "global_terrain": {
                    "elevation_boost": 0.0,
                    "lava_tunnels": true,
                    "max_y": %d,
                    "min_y": %d,
                    "ultrasmooth": false,
                    "vertical_scale": 1.125
                  },
                  "islands": {
                    "enabled": true,
                    "noise_multiplier": 1.0,
                    "noise_offset": 0.0,
                    "noise_scale": 0.11
                  },
                  "minor_version": 1,
                  "oceans": {
                    "deep_ocean_depth": -0.45,
                    "monument_offset": -30,
                    "ocean_depth": -0.22,
                    "remove_frozen_ocean_ice": false
                  }
                }
                """.formatted(settings.tectonicMaxY(), settings.tectonicMinY());
    }

    /**
     * Heights for tectonic.json, the whole stacked world's min and max, plus whether the file is
     * managed.
     */
    private record EarlyHeightSettings(boolean manageTectonicHeightConfig, int tectonicMinY, int tectonicMaxY) {
    }
}
