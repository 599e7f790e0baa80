package com.altetia.tectoniclayers;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");
    private static final Queue<Long> LAYER_CHUNK_QUEUE = new ConcurrentLinkedQueue<>();
    private static final Queue<DelayedLavaBorderStabilization> DELAYED_LAVA_BORDER_STABILIZATION_QUEUE = new ConcurrentLinkedQueue<>();
    /**
     * One cooldown map per source dimension, keyed by packed chunk position, holding the game time
     * of the last prefetch.
     */
    private static final Map<ResourceKey<Level>, Long2LongMap> SOURCE_PREFETCH_COOLDOWNS = new ConcurrentHashMap<>();
    /**
     * Both prefetch paths stop requesting source chunks once this reaches zero.
     */
    private static int blockingSourceLoadsRemaining = 3;
    /**
     * dueGameTime is in game ticks and chunkPos is a packed ChunkPos long.
     */
    private record DelayedLavaBorderStabilization(long dueGameTime, long chunkPos) {
    }

    /**
     * NEEDS_FULL_SOURCE means the source chunk was partial and block-entity data could not be
     * copied from it.
     */
    private enum SourceImportResult {
        SUCCESS,
        NEEDS_FULL_SOURCE,
        FAILED
    }

    /**
     * Read from the JVM system property. When false, the extra per-column scan and all per-column
     * and summary logging are skipped.
     */
    private static volatile boolean DEBUG_WATER_EVAP = Boolean.getBoolean("tectoniclayers.debugWaterEvap");

    private static void evaporateWaterInChunk(ServerLevel level, LevelChunk chunk) {
        int threshold = effectiveNetherLayerThresholdY(level);
        int transitionTop = effectiveNetherTransitionTopY(level);
        int minY = level.getMinBuildHeight();
        // Water is always cleared up to this height. Example: threshold 0 and transition top 64
        // gives 64.
        int directMaxY = Math.min(threshold + 96, transitionTop);
        // Leak detection looks up to 8 blocks above the transition top, capped at the highest
        // buildable Y.
        int leakDetectMaxY = Math.min(transitionTop + 8, level.getMaxBuildHeight() - 1);
        // Limits how far a leak column may be cleared: 512 above the threshold, kept below the End
        // layer and the build limit.
        int sourceMaxY = Math.min(threshold + 512, Math.min(effectiveEndLayerMinY(level) - 1, level.getMaxBuildHeight() - 1));
        // Nothing to do only when both the direct range and the leak range lie below the world
        // floor.
        if (directMaxY < minY && sourceMaxY < minY) {
            return;
        }

        LevelChunkSection[] sections = chunk.getSections();
        int minSectionIdx = chunk.getSectionIndex(minY);
        int maxSectionIdx = chunk.getSectionIndex(leakDetectMaxY);
        boolean anyFluid = false;
        // This is a cheap section-level pre-check before the per-block column scan, with section
        // indices clamped to the array. maybeHas can report fluid where none is present, but it
        // never misses it.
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
                for (int y = minY; y <= leakDetectMaxY; y++) {
                    cursor.set(baseX + x, y, baseZ + z);
                    if (isWaterLike(level, cursor)) {
                        deepLeakColumn = true;
                        break;
                    }
                }
                // Columns with water anywhere in the detection range are cleared higher, but never
                // above the transition top.
                int columnMaxY = deepLeakColumn ? Math.min(sourceMaxY, transitionTop) : directMaxY;
                int topWaterY = Integer.MIN_VALUE;
                boolean topWaterIsSource = false;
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
                for (int y = minY; y <= columnMaxY; y++) {
                    cursor.set(baseX + x, y, baseZ + z);
                    if (isWaterLike(level, cursor)) {
                        setChunkBlock(chunk, cursor, Blocks.AIR.defaultBlockState());
                        scheduleFluidRetickIfNeeded(level, cursor, Blocks.AIR.defaultBlockState(), x, z, true);
                        evaporated++;
                        // Smoke is shown only for the first 20 evaporated blocks, each with a 35%
                        // chance, so a chunk emits at most 20 particles.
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
        // The queue is read without removing entries. Already-loaded source chunks and chunks
        // still on cooldown are passed over without using the request cap.
        for (Long packed : LAYER_CHUNK_QUEUE) {
            if (packed == null) {
                continue;
            }
            ChunkPos pos = new ChunkPos(packed.longValue());
            if (sourceLevel.getChunkSource().getChunkNow(pos.x, pos.z) != null) {
                continue;
            }
            // Stops when the blocking-load budget is used up, even if fewer than maxRequests were
            // sent.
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

    private static int prefetchSourceAround(ChunkPos center, ServerLevel netherSource, int radius, int maxRequests) {
        if (netherSource == null || maxRequests <= 0) {
            return 0;
        }
        int requested = 0;
        long gameTime = netherSource.getGameTime();
        // Rings are Chebyshev squares around the center, nearest first, so close chunks use the
        // budget first. Ring 0 is the center alone, and radius 2 covers 25 chunks.
        for (int ring = 0; ring <= radius && requested < maxRequests; ring++) {
            for (int dx = -ring; dx <= ring && requested < maxRequests; dx++) {
                for (int dz = -ring; dz <= ring && requested < maxRequests; dz++) {
                    // Inner cells were visited in earlier rings, so only this ring's perimeter is
                    // kept.
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != ring) {
                        continue;
                    }
                    int x = center.x + dx;
                    int z = center.z + dz;
                    if (netherSource.getChunkSource().getChunkNow(x, z) != null) {
                        continue;
                    }
                    // Once the blocking-load budget is exhausted, the whole search stops instead
                    // of skipping the cell.
                    if (blockingSourceLoadsRemaining <= 0) {
                        return requested;
                    }
                    if (claimSourcePrefetch(netherSource, ChunkPos.asLong(x, z), gameTime)) {
                        tryConsumeBlockingSourceLoad();
                        netherSource.getChunkSource().getChunkFuture(x, z, defaultSourceChunkStatus(), true);
                        requested++;
                    }
                }
            }
        }
        return requested;
    }

    private static boolean claimSourcePrefetch(ServerLevel netherSource, long packedChunkPos, long gameTime) {
        Long2LongMap cooldowns = SOURCE_PREFETCH_COOLDOWNS.computeIfAbsent(netherSource.dimension(), key -> new Long2LongOpenHashMap());
        // The fastutil map is not thread-safe, so each dimension's map is locked for the
        // read-then-write claim.
        synchronized (cooldowns) {
            long lastPrefetch = cooldowns.getOrDefault(packedChunkPos, Long.MIN_VALUE);
            // Long.MIN_VALUE marks a chunk never prefetched. A chunk can be claimed again only
            // after 200 game ticks. For example, a claim at tick 1000 blocks claims at 1150 and
            // allows one at 1200.
            if (lastPrefetch != Long.MIN_VALUE && gameTime - lastPrefetch < 200L) {
                return false;
            }
            // The time is recorded at claim, before the load is known to succeed.
            cooldowns.put(packedChunkPos, gameTime);
            return true;
        }
    }

    private static SourceImportResult importNetherTerrainIntoChunk(ServerLevel overworld, LevelChunk overworldChunk, ChunkAccess netherChunk) {
        ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
        if (nether == null || netherChunk == null) {
            return SourceImportResult.FAILED;
        }

        int dstMinY = overworld.getMinBuildHeight();
        int dstMaxY = effectiveNetherLayerThresholdY(overworld);
        // If the threshold is below the world floor, there is no deep layer to fill.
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
        int sourceHeight = srcMaxY - srcMinY + 1;

        BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos src = new BlockPos.MutableBlockPos();
        int changed = 0;
        boolean needsFullSource = false;
        boolean protectStronghold = hasStrongholdPaletteInChunk(overworld, overworldChunk, dstMinY, dstMaxY);
        int minBlockX = pos.getMinBlockX();
        int minBlockZ = pos.getMinBlockZ();
        int minDstSectionIndex = overworld.getSectionIndex(dstMinY);
        int maxDstSectionIndex = overworld.getSectionIndex(dstMaxY);
        LevelChunkSection[] dstSections = overworldChunk.getSections();
        LevelChunkSection[] srcSections = netherChunk.getSections();

        for (int dstSectionIndex = minDstSectionIndex; dstSectionIndex <= maxDstSectionIndex; dstSectionIndex++) {
            int sectionMinY = overworld.getSectionYFromSectionIndex(dstSectionIndex) << 4;
            int yStart = Math.max(dstMinY, sectionMinY);
            int yEnd = Math.min(dstMaxY, sectionMinY + 15);
            // Sections that touch the top transition band are never skipped. Transition filling
            // can place blocks even where both source and destination are air.
            boolean sectionTouchesTransition = shouldBlendTopTransition(yStart, dstMaxY)
                    || shouldBlendTopTransition(yEnd, dstMaxY);
            // A section is skipped only when the destination is all air with no fluid and every
            // mapped source section is all air with no fluid. Copying it would change nothing.
            if (!sectionTouchesTransition
                    && dstSectionIndex >= 0
                    && dstSectionIndex < dstSections.length) {
                LevelChunkSection dstSection = dstSections[dstSectionIndex];
                if (dstSection != null
                        && dstSection.hasOnlyAir()
                        && !dstSection.maybeHas(state -> !state.getFluidState().isEmpty())) {
                    boolean allSourceAir = true;
                    for (int y = yStart; y <= yEnd; y++) {
                        int srcY = mapDeepYToNetherY(y, dstMaxY, srcMinY, srcMaxY, sourceHeight);
                        int srcSectionIndex = nether.getSectionIndex(srcY);
                        // A source Y outside the source chunk's sections counts as not-air. The
                        // section then falls back to the per-block loop and is not skipped.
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
                int srcY = mapDeepYToNetherY(y, dstMaxY, srcMinY, srcMaxY, sourceHeight);

                for (int x = 0; x < 16; x++) {
                    int worldX = minBlockX + x;
                    double xNoise = worldX * 0.075;
                    for (int z = 0; z < 16; z++) {
                        int worldZ = minBlockZ + z;
                        double zNoise = worldZ * 0.075;

                        dst.set(worldX, y, worldZ);
                        BlockState current = overworld.getBlockState(dst);
                        if (isNetherImportProtected(current)
                                || (protectStronghold && isStrongholdImportProtected(overworld, dst, current))) {
                            continue;
                        }

                        src.set(worldX, srcY, worldZ);
                        BlockState sourceState = netherChunk.getBlockState(src);
                        sourceState = normalizeNetherImportState(sourceState);

                        if (!sourceState.getFluidState().isEmpty() && !sourceState.getFluidState().is(FluidTags.LAVA)) {
                            // The loop runs y upward, so the block below has usually been imported
                            // already in this pass. Water or other non-lava fluid is kept only
                            // over a solid or motion-blocking block or a lava source. Otherwise it
                            // becomes air so it does not spill into open nether caves.
                            BlockState belowState = overworldChunk.getBlockState(dst.below());
                            boolean isValidFloor = belowState.isSolid() || belowState.blocksMotion() ||
                                    (belowState.getFluidState().isSource() && belowState.getFluidState().is(FluidTags.LAVA));
                            if (!isValidFloor) {
                                sourceState = Blocks.AIR.defaultBlockState();
                            }
                        }

                        // Portal and obsidian blocks are left out of transition blending so
                        // existing portal frames stay intact.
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

                        boolean stateChanged = !sourceState.equals(current);
                        if (stateChanged) {
                            setImportedNetherBlock(overworldChunk, dst, sourceState);
                            changed++;
                        }
                        // Lava placements are not rescheduled here.
                        if (!sourceState.getFluidState().is(FluidTags.LAVA)) {
                            scheduleFluidRetickIfNeeded(overworld, dst, sourceState, x, z, stateChanged);
                        }

                        // Block-entity data can only be copied from a full LevelChunk. A partial
                        // source, or a failed copy, marks the result NEEDS_FULL_SOURCE while the
                        // rest of the terrain is still written.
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
        // NEEDS_FULL_SOURCE can be returned after terrain has already been written and the chunk
        // marked unsaved.
        return needsFullSource ? SourceImportResult.NEEDS_FULL_SOURCE : SourceImportResult.SUCCESS;
    }

    private static boolean sourceChunkHasStructures(ChunkAccess chunk) {
        // Either a structure start or a reference to a structure from a nearby chunk counts.
        return !chunk.getAllStarts().isEmpty() || !chunk.getAllReferences().isEmpty();
    }

    /**
     * Each position is queued twice, at +10 and +40 ticks: the center chunk plus its four edge
     * neighbours, 10 entries in all.
     */
    private static void scheduleDelayedLavaBorderStabilizationAround(ServerLevel level, ChunkPos center) {
        long firstDue = level.getGameTime() + 10L;
        long secondDue = level.getGameTime() + 40L;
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
        // Stabilization stays below the End layer as well as the transition top.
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
        // Sections and rows are walked from the top down. When flowing lava is removed, the lava
        // below it loses its upward path to a source, so a whole unsupported column can clear in
        // one pass.
        for (int si = Math.min(sections.length - 1, maxSectionIdx); si >= Math.max(0, minSectionIdx); si--) {
            LevelChunkSection section = sections[si];
            if (section == null || section.hasOnlyAir() || !section.maybeHas(state -> state.getFluidState().is(FluidTags.LAVA))) {
                continue;
            }
            int sectionMinY = chunk.getSectionYFromSectionIndex(si) << 4;
            int yStart = Math.max(minY, sectionMinY);
            int yEnd = Math.min(maxY, sectionMinY + 15);
            for (int y = yEnd; y >= yStart; y--) {
                for (int x = 0; x < 16; x++) {
                    for (int z = 0; z < 16; z++) {
                        // Only the chunk's edge columns are checked, where x or z is 0 or 15. That
                        // is 60 of the 256 columns per layer.
                        if (x != 0 && x != 15 && z != 0 && z != 15) {
                            continue;
                        }
                        cursor.set(baseX + x, y, baseZ + z);
                        FluidState fluid = level.getFluidState(cursor);
                        if (!fluid.is(FluidTags.LAVA)) {
                            continue;
                        }
                        BlockPos stablePos = cursor.immutable();
                        // Every lava block on the border gets a tick one tick ahead, even if it is
                        // kept.
                        level.scheduleTick(stablePos, fluid.getType(), 1);
                        if (fluid.isSource() || hasNearbyLavaSourceSupport(level, cursor)) {
                            continue;
                        }
                        // Flag 2 sends the change to clients without neighbour block updates. The
                        // neighbouring fluids are then rescheduled explicitly instead.
                        level.setBlock(stablePos, Blocks.AIR.defaultBlockState(), 2);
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
        // Climbs through unbroken lava only, up to 64 blocks, and stops at the first non-lava
        // block. Otherwise it also accepts any lava source in the 3x3 ring at the same height or
        // one block up, diagonals included.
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

}
