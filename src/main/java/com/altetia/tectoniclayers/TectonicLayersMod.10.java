package com.altetia.tectoniclayers;
import com.altetia.tectoniclayers.stack.StackConfigStore;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
    /**
     * Replaced as a whole rather than edited in place; volatile lets every thread see the newest
     * config without locking.
     */
    private static volatile StackConfigStore.StackConfigData activeStackConfig = StackConfigStore.StackConfigData.defaultData();

    public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");
    /**
     * Holds one key per mismatch already warned about, so each warning is logged once. Stem-band
     * keys include the block Y, so this set grows by one entry per distinct Y and stem that
     * disagree.
     */
    private static final Set<String> BANDREF_PARITY_LOGGED = ConcurrentHashMap.newKeySet();

    /**
     * A null band or a stem other than Nether or End counts as OVERWORLD, so a Y outside every
     * band reads as Overworld.
     */
    private static StackedBand stackedBandForBandRef(BandRef band) {
        if (band == null) return StackedBand.OVERWORLD;
        if (band.stemKey() == LevelStem.OVERWORLD) return StackedBand.OVERWORLD;
        if (band.stemKey() == LevelStem.NETHER) return StackedBand.NETHER;
        if (band.stemKey() == LevelStem.END) return StackedBand.END;
        return StackedBand.OVERWORLD;
    }

    /**
     * False for a null stem or one missing from the active config. Otherwise the BandRef answer is
     * returned, and the legacy answer is only used to log a one-time warning on disagreement.
     */
    public static boolean isBlockYInStemBand(int blockY, ResourceKey<LevelStem> stem) {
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
        if (legacy != viaBandRef && BANDREF_PARITY_LOGGED.add("stem-band|" + blockY + "|" + String.valueOf(stem.location()))) {
            LOGGER.warn("D1f parity mismatch (stem band) at y={} for {}: legacy={} bandRef={}", blockY, stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static ServerLevel getSourceLevel(MinecraftServer server, ResourceKey<LevelStem> stem) {
        ResourceKey<Level> key = getDimensionKeyForStem(stem);
        return key == null || server == null ? null : server.getLevel(key);
    }

    private static int effectiveSourceHeight(ServerLevel overworld, ResourceKey<LevelStem> stem, int fallbackHeight) {
        if (overworld == null || overworld.getServer() == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return fallbackHeight;
        }
        ServerLevel source = getSourceLevel(overworld.getServer(), stem);
        if (source == null) {
            return fallbackHeight;
        }
        return Math.max(1, source.getMaxBuildHeight() - source.getMinBuildHeight());
    }

    /**
     * Sources are tried in order: the stem's dimension type height, then its noise settings
     * height, then the loaded level's build range, then fallbackHeight. Every non-fallback result
     * is at least 1, so callers can use it as a span or divisor.
     */
    private static int effectiveSourceHeight(MinecraftServer server, ResourceKey<LevelStem> stem, int fallbackHeight) {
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
        if (overworld == null || overworld.getServer() == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return fallbackMinY;
        }
        ServerLevel source = getSourceLevel(overworld.getServer(), stem);
        return source == null ? fallbackMinY : source.getMinBuildHeight();
    }

    /**
     * Integer.MAX_VALUE means the stem has no band, so a min() over stems never picks it. The
     * BandRef value is returned, and the legacy value only feeds the mismatch warning.
     */
    private static int stackedMinYForStem(ResourceKey<LevelStem> stem, ServerLevel overworld) {
        if (stem == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return Integer.MAX_VALUE;
        }
        int legacy = activeStackedLayout().bandMin(stem);
        BandRef band = bandForStem(stem);
        int viaBandRef = band != null ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef && BANDREF_PARITY_LOGGED.add("min|" + String.valueOf(stem.location()))) {
            LOGGER.warn("D1b parity mismatch (min) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    /**
     * Integer.MIN_VALUE means the stem has no band, so a max() over stems never picks it.
     */
    private static int stackedMaxYForStem(ResourceKey<LevelStem> stem, ServerLevel overworld, int fallbackHeight) {
        if (stem == null || !StackConfigStore.containsStem(activeStackConfig, stem)) {
            return Integer.MIN_VALUE;
        }
        int legacy = activeStackedLayout().bandMax(stem);
        BandRef band = bandForStem(stem);
        int viaBandRef = band != null ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef && BANDREF_PARITY_LOGGED.add("max|" + String.valueOf(stem.location()))) {
            LOGGER.warn("D1b parity mismatch (max) for {}: legacy={} bandRef={}", stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    private static int effectiveEndSourceHeight(ServerLevel overworld) {
        ServerLevel end = getSourceLevel(overworld.getServer(), LevelStem.END);
        if (end == null) {
            // Height used when the End level isn't loaded.
            return 256;
        }
        return Math.max(1, end.getMaxBuildHeight() - end.getMinBuildHeight());
    }

    /**
     * Copies End blocks into the End band of an Overworld chunk. Returns false only when the End
     * level, the End chunk or a non-empty band is missing. Otherwise it returns true even if no
     * block changed. The band is cut at the Overworld build top.
     */
    private static boolean importEndTerrainIntoChunk(ServerLevel overworld, LevelChunk chunk, ChunkAccess endChunk) {
        ChunkPos pos = chunk.getPos();
        long key = pos.toLong();
        ServerLevel end = getSourceLevel(overworld.getServer(), LevelStem.END);

        if (end == null || endChunk == null) {
            return false;
        }

        int dstMinY = effectiveEndLayerMinY(overworld);
        int dstMaxY = Math.min(overworld.getMaxBuildHeight() - 1, dstMinY + effectiveEndSourceHeight(overworld) - 1);
        if (dstMinY > dstMaxY) {
            return false;
        }
        final int finalDstMinY = dstMinY;
        final int finalDstMaxY = dstMaxY;
        int srcMinY = end.getMinBuildHeight();
        int srcMaxY = end.getMaxBuildHeight() - 1;
        final int finalEndSrcMinY = srcMinY;
        final int finalEndSrcMaxY = srcMaxY;
        final int finalEndSourceHeight = Math.max(1, finalEndSrcMaxY - finalEndSrcMinY + 1);

        BlockPos.MutableBlockPos dst = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos src = new BlockPos.MutableBlockPos();
        int changed = 0;

        for (int x = 0; x < 16; x++) {
            int worldX = pos.getMinBlockX() + x;
            for (int z = 0; z < 16; z++) {
                int worldZ = pos.getMinBlockZ() + z;

                for (int y = finalDstMinY; y <= finalDstMaxY; y++) {
                    dst.set(worldX, y, worldZ);
                    BlockState current = overworld.getBlockState(dst);
                    // Blocks accepted by the protection check keep their current state and are
                    // never overwritten.
                    if (isNetherImportProtected(current)) {
                        continue;
                    }

                    // Map the destination band proportionally onto the End's full height.
                    float ratio = (float) (y - finalDstMinY) / (float) Math.max(1, finalDstMaxY - finalDstMinY);
                    ratio = Mth.clamp(ratio, 0.0F, 1.0F);
                    int srcY = Math.round(finalEndSrcMinY + ratio * (finalEndSourceHeight - 1));
                    src.set(worldX, srcY, worldZ);
                    // Any fluid, including a waterlogged block, arrives here as air.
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
                    if (sourceState.is(Blocks.BEDROCK) && (worldX * worldX + worldZ * worldZ) <= (176 * 176)) {
                        BlockState belowState = endChunk.getBlockState(src.offset(0, -1, 0));
                        BlockState belowState2 = endChunk.getBlockState(src.offset(0, -2, 0));
                        if (belowState.is(Blocks.OBSIDIAN) && belowState2.is(Blocks.OBSIDIAN)) {
                            BlockPos crystalPos = new BlockPos(worldX, y + 1, worldZ);
                            if (overworld.getEntitiesOfClass(EndCrystal.class, new AABB(crystalPos)).isEmpty()) {
                                EndCrystal clonedCrystal = EntityType.END_CRYSTAL.create(overworld);
                                if (clonedCrystal != null) {
                                    clonedCrystal.setPos((double) crystalPos.getX() + 0.5D, (double) crystalPos.getY(), (double) crystalPos.getZ() + 0.5D);
                                    clonedCrystal.setShowBottom(false);
                                    overworld.addFreshEntity(clonedCrystal);
                                }
                            }
                        }
                    }
                    // Writes only differing states, so `changed` counts real edits and decides
                    // whether the chunk is marked unsaved.
                    if (!sourceState.equals(current)) {
                        setChunkBlock(chunk, dst, sourceState);
                        // Removes any block entity left at the position after the state is
                        // replaced.
                        clearImportedBlockEntity(chunk, dst.immutable());
                        changed++;
                    }
                }
            }
        }

        final LevelChunk originalEndChunk = chunk;
        final ChunkAccess finalEndChunk = endChunk;
        
        // Biomes inside the End band come from the End chunk; below it the chunk keeps its own.
        chunk.fillBiomesFromNoise(new BiomeResolver() {
            @Override
            public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
                int blockY = y * 4;
                if (blockY >= finalDstMinY) {
                    int srcY = Mth.clamp(finalEndSrcMinY + (blockY - finalDstMinY),
                            finalEndSrcMinY,
                            finalEndSrcMinY + finalEndSourceHeight - 1);
                    return finalEndChunk.getNoiseBiome(x, srcY / 4, z);
                } else {
                    return originalEndChunk.getNoiseBiome(x, y, z);
                }
            }
        }, overworld.getChunkSource().randomState().sampler());

        // Replace unsupported falling blocks so they don't collapse after import.
        for (int x = 0; x < 16; x++) {
            int worldX = pos.getMinBlockX() + x;
            for (int z = 0; z < 16; z++) {
                int worldZ = pos.getMinBlockZ() + z;
                for (int y = dstMinY; y <= Math.min(overworld.getMaxBuildHeight() - 1, dstMaxY + 16); y++) {
                    dst.set(worldX, y, worldZ);
                    BlockState state = chunk.getBlockState(dst);
                    if (state.getBlock() instanceof FallingBlock) {
                        dst.set(worldX, y - 1, worldZ);
                        BlockState belowState = chunk.getBlockState(dst);
                        if (belowState.isAir() || !belowState.getFluidState().isEmpty() || belowState.canBeReplaced()) {
                            dst.set(worldX, y, worldZ);
                            BlockState replacement = y <= finalDstMaxY ? Blocks.END_STONE.defaultBlockState() : Blocks.STONE.defaultBlockState();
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
        return true;
    }

    private static BlockState normalizeEndImportState(BlockState sourceState) {
        if (!sourceState.getFluidState().isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        return sourceState;
    }

    /**
     * Needs at least two rows. The top is held two below the build limit because a pillar gets
     * bedrock and a crystal stacked above its obsidian. Misplaced crystals are removed before new
     * ones are placed, so fresh crystals aren't discarded. Chunks -11..11 span blocks -176..191;
     * only loaded chunks are scanned, and the radius check trims the rest.
     */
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
                        // `visited` packs block X/Z with ChunkPos.asLong, so it must use the same
                        // packing in the flood fill.
                        if (x * x + z * z > 176 * 176 || visited.contains(ChunkPos.asLong(x, z))) {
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

    /**
     * Every crystal in ±176 blocks horizontally, from endMinY to 8 above endMaxY, that is not
     * standing directly on bedrock is discarded.
     */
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
            // A column joins only if its top is within 2 of the start top and it has at least 18
            // obsidian blocks beneath.
            if (Math.abs(top - topY) > 2 || countObsidianDown(level, cursor, posX, top, posZ, minY) < 18) {
                continue;
            }
            cluster.add(new BlockPos(posX, top, posZ));
            for (Direction direction : Direction.Plane.HORIZONTAL) {
                int nx = posX + direction.getStepX();
                int nz = posZ + direction.getStepZ();
                // Neighbours are marked visited as soon as they are seen, even when outside the
                // 9-block window or later rejected. Such columns never start a cluster of their
                // own in the outer scan.
                if (nx < -176 || nx > 176 || nz < -176 || nz > 176) {
                    continue;
                }
                long nPacked = ChunkPos.asLong(nx, nz);
                if (!visited.contains(nPacked)) {
                    visited.add(nPacked);
                    if (Math.abs(nx - startX) <= 9 && Math.abs(nz - startZ) <= 9) {
                        queue.add(nPacked);
                    }
                }
            }
        }
        return cluster;
    }

    /**
     * The center is the mean of the cluster's X and Z, rounded half up: x 10..14 gives 12, and a
     * mean of 11.5 gives 12. The search ceiling is two above the highest cluster top.
     */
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

        // Layout above the obsidian: bedrock, then the crystal, with the crystal block and the one
        // above it set to air. Nothing is placed if any crystal is already near.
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

    /**
     * Counts contiguous obsidian from topY downward, stopping at the first other block or below
     * minY.
     */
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
        // A one-block box grown to 25 wide horizontally and 17 tall.
        var box = new AABB(pos).inflate(12.0D, 8.0D, 12.0D);
        return !level.getEntities(EntityType.END_CRYSTAL, box, crystal -> true).isEmpty();
    }

    /**
     * Looks only at the 5×5 square on center's own Y.
     */
    private static boolean hasStackedEndExitPortal(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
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

    /**
     * The Y range is half-open: minY is inside and maxYExclusive is not; maxYInclusive is the last
     * row inside.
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

    public enum StackedBand {
        NETHER,
        OVERWORLD,
        END
    }
}
