package com.altetia.tectoniclayers;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.Mod;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
	private static final LongSet WATER_CLEANED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());

	private static final LongSet NETHER_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet END_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	/**
	 * Acts as a claim: a successful add lets only one pass import a chunk at a time, so every path
	 * that gives up or finishes must remove the key again, or that chunk is never imported.
	 */
	private static final LongSet NETHER_IMPORT_IN_PROGRESS_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet NETHER_FULL_SOURCE_REQUIRED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
	private static final LongSet PLAYER_EDITED_DEEP_CHUNKS = LongSets.synchronize(new LongOpenHashSet());

	private static final Queue<Runnable> SERVER_TICK_QUEUE = new ConcurrentLinkedQueue<>();

	private enum SourceImportResult {
		SUCCESS,
		NEEDS_FULL_SOURCE,
		FAILED
	}

	private record SpawnChoice(EntityType<? extends Mob> type, int minCount, int maxCount) {
	}

	private static BlockPos prepareStackedEndArrivalPlatform(ServerLevel level) {
		// A 5x5 obsidian floor 48 blocks above the End layer minimum at x 100, z 0, with four air
		// blocks cleared above; the returned position stands on it.
		BlockPos floorCenter = new BlockPos(100, effectiveEndLayerMinY(level) + 48, 0);
		ChunkPos chunkPos = new ChunkPos(floorCenter);
		LevelChunk chunk = level.getChunk(chunkPos.x, chunkPos.z);
		long packed = chunkPos.toLong();
		// Dropping the mark forces the End import below to run for this chunk; the platform is
		// placed after it so the import does not overwrite it.
		END_IMPORTED_CHUNKS.remove(packed);
		processLayerRulesOnChunk(level, chunk, packed, true, false, true);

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
		// Synchronous loads of the 5x5 chunks around the chunk holding x 0, z 0.
		for (int dx = -2; dx <= 2; dx++) {
			for (int dz = -2; dz <= 2; dz++) {
				level.getChunk(islandCenter.x + dx, islandCenter.z + dz);
			}
		}

		return floorCenter.above();
	}

	private static void spawnStackedEndMobs(ServerLevel level) {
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
			// At most 24 End monsters in a 64-block cube centred on the player; new spawns count
			// toward the cap.
			int nearby = level.getEntitiesOfClass(Mob.class, area, TectonicLayersMod::isEndLayerMonster).size();
			if (nearby >= 24) {
				continue;
			}

			int toSpawn = 3;
			for (int i = 0; i < toSpawn; i++) {
				double angle = level.getRandom().nextDouble() * (Math.PI * 2.0D);
				// Tries land 24 to 72 blocks away in a random direction, and are dropped within 24
				// blocks of any player.
				int distance = Mth.nextInt(level.getRandom(), 24, 72);
				int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
				int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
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
				endMob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.NATURAL, null);
				if (endMob.checkSpawnObstruction(level) && level.addFreshEntity(endMob)) {
					nearby++;
					if (nearby >= 24) {
						break;
					}
				} else {
					// A created mob that is obstructed or not added is discarded.
					endMob.discard();
				}
			}
		}
	}

	/**
	 * Scans downward and returns the highest air-and-no-fluid two-block gap over end stone,
	 * obsidian or bedrock, or null. The bounds keep head and ground inside the build height: maxY
	 * at most build top minus 3, minY at least build bottom plus 2.
	 */
	private static BlockPos findStackedEndGroundSpawnPos(ServerLevel level, int x, int z, int endStartY) {
		int minY = Math.max(level.getMinBuildHeight() + 2, endStartY);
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
		// View distance plus 4, at least 4; for example 10 gives 14.
		return Math.max(4, server.getPlayerList().getViewDistance() + 4);
	}

	private static int aggressivePrefetchBudget(MinecraftServer server, int lookaheadRadius) {
		// The largest of 16, the sync-load limit and the radius; for example a limit of 8 and
		// radius 14 give 16.
		return Math.max(16, Math.max(TectonicLayersConfig.maxNetherSyncLoadsPerTick(), lookaheadRadius));
	}

	private static void processLayerRulesOnChunk(ServerLevel overworld, LevelChunk overworldChunk, long packed, boolean forceNetherChunkLoad) {
		// Runs both Nether and End rules.
		processLayerRulesOnChunk(overworld, overworldChunk, packed, forceNetherChunkLoad, true, true);
	}

	private static void processLayerRulesOnChunk(ServerLevel overworld, LevelChunk overworldChunk, long packed, boolean forceNetherChunkLoad, boolean processNether, boolean processEnd) {
		if (!shouldRunLegacyLayerImport()) {
			return;
		}
		boolean importedTerrain = false;
		// add is true only on the first visit, so the leak check runs just on repeat visits.
		if (processNether && TectonicLayersConfig.netherDepthWaterEvaporates() && (WATER_CLEANED_CHUNKS.add(packed) || hasWaterCascadeLeak(overworld, overworldChunk))) {
			evaporateWaterInChunk(overworld, overworldChunk);
		}
		if (processEnd && hasEndLayerWaterLeak(overworld, overworldChunk)) {
			END_IMPORTED_CHUNKS.remove(packed);
		}
		// Water evaporation and the End leak reset above still run for player-edited chunks; only
		// terrain import is skipped.
		if (PLAYER_EDITED_DEEP_CHUNKS.contains(packed)) {
			return;
		}

		// A deep leak drops the imported mark, so the block below imports Nether terrain again.
		boolean shouldReimportNether = processNether
			&& shouldRunLegacyLayerImport()
			&& NETHER_IMPORTED_CHUNKS.contains(packed)
			&& hasDeepOverworldLeak(overworld, overworldChunk);
		if (shouldReimportNether) {
			NETHER_IMPORTED_CHUNKS.remove(packed);
		}

		if (processNether
			&& shouldRunLegacyLayerImport()
			&& !NETHER_IMPORTED_CHUNKS.contains(packed)
			&& NETHER_IMPORT_IN_PROGRESS_CHUNKS.add(packed)) {
			ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
			ChunkPos sourcePos = new ChunkPos(packed);
			ChunkStatus requestedStatus = netherSourceChunkStatus(packed);
			boolean fullSourceRequired = requestedStatus == ChunkStatus.FULL;
			ChunkAccess genericChunk = nether != null
				? nether.getChunkSource().getChunkNow(sourcePos.x, sourcePos.z)
				: null;

			LevelChunk chunk = genericChunk instanceof LevelChunk lc ? lc : null;

			if (chunk == null && forceNetherChunkLoad && nether != null) {
				// Unless a full source is required, a blocking load must fit the per-tick budget;
				// otherwise the claim is released and the chunk queued for a later tick.
				if (!fullSourceRequired && !tryConsumeBlockingSourceLoad()) {
					NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
					enqueueChunkForLayerProcessing(packed, false);
					return;
				}
				genericChunk = nether.getChunk(sourcePos.x, sourcePos.z);
				if (genericChunk instanceof LevelChunk lc) {
					chunk = lc;
				}
			}

			if (chunk != null) {
				SourceImportResult result = importNetherTerrainIntoChunk(overworld, overworldChunk, chunk);
				if (result == SourceImportResult.SUCCESS) {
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
					nether.getChunkSource().getChunkFuture(sourcePos.x, sourcePos.z, requestedStatus, true)
						.thenAcceptAsync(e -> {
							if (e.isSuccess()) {
								ChunkAccess c = e.orElse(null);
								if (c != null) {
									SERVER_TICK_QUEUE.add(() -> {
										// Overworld and source chunks share coordinates, so the
										// same position finds the target chunk; if it unloaded
										// meanwhile, the claim is released and the chunk queued
										// again.
										LevelChunk activeOverworldChunk = overworld.getChunkSource().getChunkNow(sourcePos.x, sourcePos.z);
										if (activeOverworldChunk != null) {
											// Another pass may have imported this chunk while the
											// source was loading; then only the claim is released.
											if (!NETHER_IMPORTED_CHUNKS.contains(packed)) {
												SourceImportResult result = importNetherTerrainIntoChunk(overworld, activeOverworldChunk, c);
												if (result == SourceImportResult.SUCCESS) {
													ServerChunkCache chunkSource = overworld.getChunkSource();
													// A full chunk packet with light is sent so tracking
													// clients see the rewritten terrain.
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
											NETHER_IMPORT_IN_PROGRESS_CHUNKS.remove(packed);
											enqueueChunkForLayerProcessing(packed, fullSourceRequired);
										}
									});
								} else {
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

		// The add claims the End import up front; every failing branch removes it so a later pass
		// can retry.
		if (processEnd && shouldRunLegacyLayerImport() && END_IMPORTED_CHUNKS.add(packed)) {
			ServerLevel endLevel = getSourceLevel(overworld.getServer(), LevelStem.END);
			ChunkPos sourcePos = new ChunkPos(packed);
			ChunkStatus requestedStatus = defaultSourceChunkStatus();
			ChunkAccess genericChunk = endLevel != null
				? endLevel.getChunkSource().getChunkNow(sourcePos.x, sourcePos.z)
				: null;

			LevelChunk chunk = genericChunk instanceof LevelChunk lc ? lc : null;

			if (chunk == null && forceNetherChunkLoad && endLevel != null) {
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
				if (importEndTerrainIntoChunk(overworld, overworldChunk, chunk)) {
					resendChunkToTrackingPlayers(overworld, overworldChunk);
					importedTerrain = true;
					markLayeredPersistentDataDirty();
					cleanupEndLayerWaterInChunk(overworld, overworldChunk);
				} else {
					END_IMPORTED_CHUNKS.remove(packed);
				}
			} else {
				// The claim is released before the async request so the queued task can claim
				// again with add below; if several requests finish, only the first add succeeds
				// and imports.
				END_IMPORTED_CHUNKS.remove(packed);
				if (endLevel != null) {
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
		// importedTerrain is also set by a Nether import, so this cleanup runs even when only the
		// Nether part succeeded.
		if (importedTerrain && processEnd) {
			cleanupEndLayerWaterInChunk(overworld, overworldChunk);
		}
		// Neighbours are cleared so they evaporate again when next processed, since water may
		// reach them from this chunk.
		if (processNether && TectonicLayersConfig.netherDepthWaterEvaporates()) {
			ChunkPos self = overworldChunk.getPos();
			WATER_CLEANED_CHUNKS.remove(ChunkPos.asLong(self.x + 1, self.z));
			WATER_CLEANED_CHUNKS.remove(ChunkPos.asLong(self.x - 1, self.z));
			WATER_CLEANED_CHUNKS.remove(ChunkPos.asLong(self.x, self.z + 1));
			WATER_CLEANED_CHUNKS.remove(ChunkPos.asLong(self.x, self.z - 1));
		}
	}
}
