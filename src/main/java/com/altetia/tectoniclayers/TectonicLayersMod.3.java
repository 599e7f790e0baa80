package com.altetia.tectoniclayers;
import com.altetia.tectoniclayers.stack.StackConfigStore;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.Collections;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {

  private static volatile StackConfigStore.StackConfigData activeStackConfig = StackConfigStore.StackConfigData.defaultData();
  public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");
  private static MinecraftServer currentServer;
  private static RegistryAccess registryAccess;
  private static HolderLookup.Provider lookupProvider;
  private static volatile long worldSeed;
  private static volatile boolean worldSeedCaptured;
  private static BiomeSource netherBiomeSource;
  private static BiomeSource endBiomeSource;

  /**
   * Weak keys let unloaded dragons drop out even if no leave event removes them.
   */
  private static final Set<EnderDragon> ACTIVE_DRAGONS = Collections.newSetFromMap(new WeakHashMap<>());

  private static boolean endDragonBootstrapped = false;

  private static LayeredPersistentData layeredPersistentData;

  /**
   * These sets hold packed ChunkPos longs and are individually synchronized.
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
   * Passing false sends to every player tracking the chunk, not just those at the edge of their
   * view distance.
   */
  private static void resendChunkToTrackingPlayers(ServerLevel level, LevelChunk chunk) {
    ServerChunkCache chunkSource = level.getChunkSource();
    chunkSource.chunkMap.getPlayers(chunk.getPos(), false)
        .forEach(player -> player.connection.send(new ClientboundLevelChunkWithLightPacket(chunk, level.getLightEngine(), null, null)));
  }

  private static boolean hasLayerProcessingBacklog() {
    return !PRIORITY_LAYER_CHUNK_QUEUE.isEmpty() || !LAYER_CHUNK_QUEUE.isEmpty();
  }

  private static ChunkStatus defaultSourceChunkStatus() {
    return TectonicLayersConfig.useFeaturesStatusForSource() ? ChunkStatus.FEATURES : ChunkStatus.FULL;
  }

  /**
   * Chunks flagged as needing a full source always load at FULL, even when feature-stage sources
   * are enabled.
   */
  private static ChunkStatus netherSourceChunkStatus(long packed) {
    return TectonicLayersConfig.useFeaturesStatusForSource() && !NETHER_FULL_SOURCE_REQUIRED_CHUNKS.contains(packed)
        ? ChunkStatus.FEATURES
        : ChunkStatus.FULL;
  }

  /**
   * Any status other than FULL counts as a feature-stage source.
   */
  private static boolean isFeatureSourceStatus(ChunkStatus status) {
    return status != ChunkStatus.FULL;
  }

  /**
   * Handles at most 8 entries per call and stops at the first entry not yet due. An entry with a
   * later due time at the head therefore holds back everything behind it. A due entry whose chunk
   * is not loaded is dropped, not retried.
   */
  private static void processDelayedLavaBorderStabilizations(MinecraftServer server) {
    ServerLevel overworld = server.getLevel(Level.OVERWORLD);
    if (overworld == null || DELAYED_LAVA_BORDER_STABILIZATION_QUEUE.isEmpty()) {
      return;
    }

    long gameTime = overworld.getGameTime();
    for (int i = 0; i < 8; i++) {
      DelayedLavaBorderStabilization stabilization = DELAYED_LAVA_BORDER_STABILIZATION_QUEUE.peek();
      if (stabilization == null || stabilization.dueGameTime() > gameTime) {
        return;
      }

      // Peek then poll assumes this is the only consumer of the queue.
      DELAYED_LAVA_BORDER_STABILIZATION_QUEUE.poll();
      ChunkPos pos = new ChunkPos(stabilization.chunkPos());
      LevelChunk chunk = overworld.getChunkSource().getChunkNow(pos.x, pos.z);
      if (chunk != null) {
        stabilizeImportedLavaBorders(overworld, chunk);
      }
    }
  }

  /**
   * Runs only every 5th server tick, and only when no tick tasks or layer chunks are waiting.
   */
  private static void prefetchSourceChunksAroundLayerPlayers(MinecraftServer server) {
    if (!shouldRunLegacyLayerImport()) {
      return;
    }
    if (server.getTickCount() % 5 != 0) {
      return;
    }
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

    int maxLoads = TectonicLayersConfig.maxNetherSyncLoadsPerTick();
    if (maxLoads <= 0) {
      return;
    }

    int radius = Math.min(server.getPlayerList().getViewDistance(), LAYER_CHUNK_QUEUE.isEmpty() ? 8 : 4);
    int remainingLoads = maxLoads;
    ServerLevel netherSource = getSourceLevel(server, LevelStem.NETHER);
    ServerLevel endSource = getSourceLevel(server, LevelStem.END);
    int netherTop = effectiveNetherLayerThresholdY(overworld) + netherTerrainTransitionBand();
    int endStart = effectiveEndLayerMinY(overworld);
    for (ServerPlayer player : overworld.players()) {
      if (remainingLoads <= 0) {
        return;
      }
      if (player.isSpectator()) {
        continue;
      }

      // The nether band is tested first, so it wins if the two ranges overlap. Players between
      // netherTop and endStart trigger no prefetch.
      if (player.getBlockY() <= netherTop) {
        // prefetchSourceAround returns the loads it used, which are taken out of the shared
        // per-call budget.
        remainingLoads -= prefetchSourceAround(player.chunkPosition(), netherSource, radius, remainingLoads);
      } else if (player.getBlockY() >= endStart) {
        remainingLoads -= prefetchSourceAround(player.chunkPosition(), endSource, radius, remainingLoads);
      }
    }
  }

  /**
   * Must run first: it captures the chunk sets into the saved data before they and
   * layeredPersistentData are cleared below.
   */
  @SubscribeEvent
  public static void onServerStopping(ServerStoppingEvent event) {
    markLayeredPersistentDataDirty();
    currentServer = null;
    layeredPersistentData = null;
    registryAccess = null;
    lookupProvider = null;
    worldSeed = 0L;
    worldSeedCaptured = false;
    netherBiomeSource = null;
    endBiomeSource = null;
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
    endDragonBootstrapped = false;
  }

  public static RegistryAccess getRegistryAccess() {
    return registryAccess;
  }

  public static MinecraftServer getCurrentServer() {
    return currentServer;
  }


  /**
   * Returns a new array, so callers can iterate it without holding the set's lock.
   */
  static long[] snapshotNetherImportedChunks() {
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

  /**
   * Replaces the in-memory sets rather than merging into them. Duplicate entries in the arrays
   * collapse into one.
   */
  static void restoreLayeredPersistentState(long[] netherImported, long[] endImported, long[] playerEditedDeep,
      boolean dragonBootstrapped) {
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
    endDragonBootstrapped = dragonBootstrapped;
  }

  /**
   * Copies the live sets into the saved data before marking it dirty, so the next save writes
   * current state. Does nothing when no saved data is attached.
   */
  private static void markLayeredPersistentDataDirty() {
    if (layeredPersistentData != null) {
      layeredPersistentData.captureCurrentState();
      layeredPersistentData.setDirty();
    }
  }

  /**
   * Uses a separate flag because a seed of 0 is a valid value and cannot mean "not captured".
   */
  public static OptionalLong getWorldSeed() {
    return worldSeedCaptured ? OptionalLong.of(worldSeed) : OptionalLong.empty();
  }

  public static void setLookupProvider(HolderLookup.Provider provider) {
    lookupProvider = provider;
  }

  /**
   * Falls back to registryAccess when no provider has been set. Returns null if neither is set.
   */
  public static HolderLookup.Provider getLookupProvider() {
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
    if (level.dimension() != Level.OVERWORLD) {
      return;
    }

    var chunk = event.getChunk();
    long packed = chunk.getPos().toLong();
    // Chunks a player has edited in the overworld are never reprocessed here.
    if (PLAYER_EDITED_DEEP_CHUNKS.contains(packed)) {
      return;
    }

    boolean processNether = true;
    boolean processEnd = true;
    if (!shouldRunLegacyLayerImport()) {
      return;
    }
    boolean netherReady = !processNether || NETHER_IMPORTED_CHUNKS.contains(packed);
    boolean endReady = !processEnd || END_IMPORTED_CHUNKS.contains(packed);

    if (netherReady && endReady) {
      if (processNether && !WATER_CLEANED_CHUNKS.contains(packed) && hasWaterCascadeLeak(level, chunk)) {
        WATER_CLEANED_CHUNKS.remove(packed);
        processLayerRulesOnChunk(level, chunk, packed, false, processNether, processEnd);
      }
      return;
    }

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

    markChunkPlayerEdited(level, event.getPos());
  }

  @SubscribeEvent
  public static void onBlockPlace(BlockEvent.EntityPlaceEvent event) {
    if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) {
      return;
    }

    // Only placements by players mark a chunk. Blocks placed by other entities are ignored.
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
      ACTIVE_DRAGONS.add(dragon);
      var origin = dragon.getFightOrigin();
      int runtimeCount = countRuntimeDragons(level);
      LOGGER.info(
          "Stacked End dragon join: id={} pos=({}, {}, {}) fightOrigin=({}, {}, {}) activeSet={} runtimeCount={}",
          dragon.getStringUUID(),
          dragon.getX(), dragon.getY(), dragon.getZ(),
          origin.getX(), origin.getY(), origin.getZ(),
          ACTIVE_DRAGONS.size(),
          runtimeCount);
    }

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

    // The flag is set before the teleport is scheduled, so a player gets at most one configured
    // spawn attempt, even if that attempt later bails out.
    CompoundTag persistent = player.getPersistentData();
    if (persistent.getBoolean("tectoniclayers_configured_stack_spawn_v1")) {
      return;
    }
    persistent.putBoolean("tectoniclayers_configured_stack_spawn_v1", true);

    var spawnId = activeStackConfig.spawnDimensionId();
    ResourceKey<LevelStem> spawnStem = StackConfigStore.toStem(spawnId);
    // An unknown or unconfigured spawn dimension falls back to the overworld band.
    if (!StackConfigStore.containsStem(activeStackConfig, spawnStem)) {
      spawnStem = LevelStem.OVERWORLD;
    }
    ResourceKey<LevelStem> targetStem = spawnStem;
    // Runs later from the tick queue, not inside the join event.
    SERVER_TICK_QUEUE.add(() -> applyConfiguredInitialStackSpawn(player, targetStem));
  }

  private static void applyConfiguredInitialStackSpawn(ServerPlayer player, ResourceKey<LevelStem> targetStem) {
    // The player may have left or changed dimension between scheduling and running.
    if (player.isRemoved() || player.serverLevel().dimension() != Level.OVERWORLD) {
      return;
    }

    ServerLevel level = player.serverLevel();
    BandRef band = bandForStem(targetStem);
    if (band == null) {
      return;
    }
    // A player already inside the target band is left where they are.
    if (player.getY() >= band.minY() && player.getY() <= band.maxYInclusive()) {
      return;
    }

    BlockPos origin = level.getSharedSpawnPos();
    BlockPos target = findConfiguredSpawnTarget(level, origin, targetStem, band);
    if (target == null) {
      // Fallback is the band midpoint clamped 2 blocks inside it. Example: band -64..319 gives
      // (-64 + 319) / 2 = 127, and 127 already lies within -62..317.
      target = new BlockPos(origin.getX(), Mth.clamp((band.minY() + band.maxYInclusive()) / 2, band.minY() + 2, band.maxYInclusive() - 2), origin.getZ());
    }

    // Loads the target chunk before teleporting into it.
    level.getChunk(target);
    player.teleportTo(level, target.getX() + 0.5D, target.getY(), target.getZ() + 0.5D, player.getYRot(), player.getXRot());
    player.resetFallDistance();
    LOGGER.info("Applied configured stacked spawn for {}: stem={} target=({}, {}, {}) band={}..{}",
        player.getGameProfile().getName(), targetStem.location(), target.getX(), target.getY(), target.getZ(), band.minY(), band.maxYInclusive());
  }

  /**
   * Tries findSafeBandPortalTarget first. Failing that, it walks square rings of radius 0 to 24
   * around origin and scans each column from top down, so the nearest ring and then the highest
   * match wins. At most 49 x 49 = 2401 columns are checked, and getChunk loads each column's chunk
   * synchronously.
   */
  private static BlockPos findConfiguredSpawnTarget(ServerLevel level, BlockPos origin, ResourceKey<LevelStem> stem, BandRef band) {
    BlockPos safe = findSafeBandPortalTarget(level, origin, stem);
    if (safe != null) {
      return safe;
    }

    // Stays 3 below the build limit and 2 inside both band edges. Example: band 0..127 in a
    // -64..320 level gives top = min(317, 125) = 125 and bottom = max(-62, 2) = 2.
    int top = Math.min(level.getMaxBuildHeight() - 3, band.maxYInclusive() - 2);
    int bottom = Math.max(level.getMinBuildHeight() + 2, band.minY() + 2);
    BlockPos.MutableBlockPos feet = new BlockPos.MutableBlockPos();
    for (int radius = 0; radius <= 24; radius++) {
      for (int dx = -radius; dx <= radius; dx++) {
        for (int dz = -radius; dz <= radius; dz++) {
          // Keeps only cells on the ring's edge (Chebyshev distance equal to radius), so each
          // column is visited exactly once across all radii.
          if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
            continue;
          }
          int x = origin.getX() + dx;
          int z = origin.getZ() + dz;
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
      ACTIVE_DRAGONS.remove(dragon);
    }
  }

  /**
   * minY is inclusive and maxYExclusive is exclusive, so containsY is half-open and maxYInclusive
   * is maxYExclusive - 1.
   */
  public record BandRef(ResourceKey<LevelStem> stemKey, int minY, int maxYExclusive,
      int nativeMinY, int nativeHeight) {
    public int maxYInclusive() {
      return maxYExclusive - 1;
    }

    public boolean containsY(int blockY) {
      return blockY >= minY && blockY < maxYExclusive;
    }
  }

  /**
   * dueGameTime is compared against overworld game time. chunkPos is a packed ChunkPos long.
   */
  private record DelayedLavaBorderStabilization(long dueGameTime, long chunkPos) {}
}
