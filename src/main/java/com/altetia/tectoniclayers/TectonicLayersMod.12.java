package com.altetia.tectoniclayers;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.random.WeightedRandomList;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.FlyingMob;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent;

@Mod("tectoniclayers")
public final class TectonicLayersMod {

    /**
     * Weights sum to 100, which matches the nextInt(100) roll in pickFortressReplacement; changing
     * them means changing that bound too.
     */
    private static final NetherSpawnEntry[] FORTRESS_SPAWN_REPLACEMENTS = new NetherSpawnEntry[]{
        new NetherSpawnEntry(EntityType.BLAZE, 75),
        new NetherSpawnEntry(EntityType.WITHER_SKELETON, 25)
    };

    /**
     * Wrapped with LongSets.synchronize so single add or contains calls from different threads
     * cannot corrupt the hash set; iterating still needs a lock on the set itself.
     */
    private static final LongSet NETHER_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    private static final LongSet PLAYER_EDITED_DEEP_CHUNKS = LongSets.synchronize(new LongOpenHashSet());

    public enum StackedBand {
        NETHER,
        OVERWORLD,
        END
    }

    /**
     * Replaces every water-like block in the End layer's Y range of this chunk with air. maxY is
     * capped at the top build block, and an empty or inverted range returns without touching the
     * chunk.
     */
    private static void cleanupEndLayerWaterInChunk(ServerLevel level, LevelChunk chunk) {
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

        // The chunk is flagged for saving only when at least one block was replaced, so clean
        // chunks are not rewritten.
        if (changed) {
            chunk.setUnsaved(true);
        }
    }

    /**
     * Only edits at or below 16 blocks above the Nether layer threshold count. The chunk goes into
     * both sets, and the persistent data is marked dirty so the change is saved.
     */
    private static void markChunkPlayerEdited(ServerLevel level, BlockPos pos) {
        int threshold = effectiveNetherLayerThresholdY(level);
        if (pos.getY() > threshold + 16) {
            return;
        }

        long packed = new ChunkPos(pos).toLong();
        PLAYER_EDITED_DEEP_CHUNKS.add(packed);
        NETHER_IMPORTED_CHUNKS.add(packed);
        markLayeredPersistentDataDirty();
    }

    private static void playWaterEvaporationFeedback(ServerLevel level, BlockPos pos) {
        // A null player means every nearby player hears it, including whoever caused it.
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

    /**
     * Only world-driven spawns are replaced; spawners, eggs, commands and breeding keep their
     * original mob.
     */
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
        return mob.isAlive() && mob.getType().getCategory() == MobCategory.MONSTER;
    }

    private static boolean isEndLayerMonster(Mob mob) {
        return mob.isAlive() && mob.getType().getCategory() == MobCategory.MONSTER;
    }

    private static Mob pickCompatibleNetherReplacement(ServerLevel level, FinalizeSpawnEvent event) {
        BlockPos originalPos = BlockPos.containing(event.getX(), event.getY(), event.getZ());
        // Up to four draws; each rejected candidate is discarded so it never enters the world.
        // Returns null if all four fail.
        for (int attempt = 0; attempt < 4; attempt++) {
            EntityType<? extends Mob> candidateType = pickDeepNetherSpawnChoice(level, originalPos).type();
            Mob candidate = candidateType.create(level);
            if (candidate == null) {
                continue;
            }

            // Ghasts search for open sky nearby. Every other mob reuses the original event
            // position.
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

    /**
     * Needs two stacked air blocks free of fluid. Flyers (FlyingMob subclasses, ghasts, blazes)
     * skip the floor check. Everything else needs a motion-blocking, fluid-free block underneath.
     */
    private static boolean isValidDeepSpawnLocation(ServerLevel level, BlockPos pos, EntityType<? extends Mob> type) {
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

    /**
     * Tries 42 random points within ±16 blocks horizontally and between 8 and 56 blocks above
     * base. The Y range is also kept 16 above the build floor and 12 below the build top. Returns
     * null when no try finds a clear 5x5x5 air cube.
     */
    private static BlockPos findOpenGhastSpawnPos(ServerLevel level, BlockPos base) {
        int minY = Math.max(level.getMinBuildHeight() + 16, base.getY() + 8);
        int maxY = Math.min(level.getMaxBuildHeight() - 12, base.getY() + 56);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        for (int i = 0; i < 42; i++) {
            int x = base.getX() + level.getRandom().nextInt(33) - 16;
            int y = Mth.nextInt(level.getRandom(), minY, maxY);
            int z = base.getZ() + level.getRandom().nextInt(33) - 16;
            cursor.set(x, y, z);
            if (!isOpenAirCube(level, cursor, 2)) {
                continue;
            }
            if (level.getBlockState(cursor.below()).isAir()) {
                return cursor.immutable();
            }
        }

        return null;
    }

    /**
     * Checks a (2r+1)^3 cube, for example 125 blocks at radius 2, and stops at the first non-air
     * block.
     */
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
        // The roll is 0..163. An entry wins once the roll is below the running weight total, so
        // any rolls past the summed weights fall through to zombified piglin.
        int roll = level.getRandom().nextInt(164);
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

    /**
     * Fortress areas always yield a blaze or wither skeleton in groups of 1-2. Otherwise the
     * source Nether biome's monster list is tried, then the weighted fallback in groups of 1-4.
     */
    private static SpawnChoice pickDeepNetherSpawnChoice(ServerLevel level, BlockPos pos, boolean fortressArea) {
        if (fortressArea) {
            return new SpawnChoice(pickFortressReplacement(level), 1, 2);
        }

        SpawnChoice biomeChoice = pickSourceBiomeMonster(level, getNetherDimensionKey(), mapStackedPosToSourcePos(level, pos, LevelStem.NETHER));
        if (biomeChoice != null) {
            return biomeChoice;
        }

        return new SpawnChoice(pickNetherReplacement(level), 1, 4);
    }

    private static SpawnChoice pickStackedEndSpawnChoice(ServerLevel level, BlockPos pos) {
        SpawnChoice biomeChoice = pickSourceBiomeMonster(level, getEndDimensionKey(), mapStackedPosToSourcePos(level, pos, LevelStem.END));
        if (biomeChoice != null) {
            return biomeChoice;
        }

        return new SpawnChoice(EntityType.ENDERMAN, 1, 4);
    }

    /**
     * Returns null when the source dimension is unknown or not loaded, or its biome has no
     * monsters. Up to 8 draws skip non-monsters, the ender dragon, the wither and types whose base
     * class is not a Mob. The draws use the stacked level's random source, not the source level's.
     */
    private static SpawnChoice pickSourceBiomeMonster(ServerLevel overworld, ResourceKey<Level> sourceKey, BlockPos sourcePos) {
        if (sourceKey == null) {
            return null;
        }
        ServerLevel sourceLevel = overworld.getServer().getLevel(sourceKey);
        if (sourceLevel == null) {
            return null;
        }

        WeightedRandomList<MobSpawnSettings.SpawnerData> spawns = sourceLevel.getBiome(sourcePos).value().getMobSettings().getMobs(MobCategory.MONSTER);
        if (spawns.isEmpty()) {
            return null;
        }

        for (int i = 0; i < 8; i++) {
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
            return new SpawnChoice(data.type, data.minCount, data.maxCount);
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

    /**
     * X and Z pass through unscaled; only Y is remapped. Height counts both end rows, so a 0..255
     * Nether gives 256. Without a loaded Nether the position is returned as is.
     */
    private static BlockPos mapDeepPosToNetherPos(ServerLevel overworld, BlockPos deepPos) {
        ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
        if (nether == null) {
            return deepPos;
        }

        int srcMinY = nether.getMinBuildHeight();
        int srcMaxY = nether.getMaxBuildHeight() - 1;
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
        int stackedMinY = effectiveNetherLayerMinY(overworld);
        int stackedMaxY = effectiveNetherLayerMaxY(overworld);
        int stackedY = mapNetherYToDeepY(sourcePos.getY(), stackedMinY, stackedMaxY, srcMinY, srcMaxY);
        return new BlockPos(sourcePos.getX(), stackedY, sourcePos.getZ());
    }

    /**
     * With End build limits 0..255 and an End layer starting at 400, stacked Y 430 maps to 30, and
     * 700 is clamped to 255. Without a loaded End, Y is only shifted down and floored at 0.
     */
    private static BlockPos mapStackedEndPosToSourceEndPos(ServerLevel overworld, BlockPos stackedPos) {
        ServerLevel end = getSourceLevel(overworld.getServer(), LevelStem.END);
        int endStart = effectiveEndLayerMinY(overworld);
        if (end == null) {
            return new BlockPos(stackedPos.getX(), Math.max(0, stackedPos.getY() - endStart), stackedPos.getZ());
        }

        int sourceY = Mth.clamp(
            stackedPos.getY() - endStart + end.getMinBuildHeight(),
            end.getMinBuildHeight(),
            end.getMaxBuildHeight() - 1
        );
        return new BlockPos(stackedPos.getX(), sourceY, stackedPos.getZ());
    }

    /**
     * Inverse shift with no clamp, so the result can sit outside the stacked level's build height.
     */
    private static BlockPos mapSourceEndPosToStackedPos(ServerLevel overworld, BlockPos sourcePos) {
        ServerLevel end = getSourceLevel(overworld.getServer(), LevelStem.END);
        int endStart = effectiveEndLayerMinY(overworld);
        if (end == null) {
            return new BlockPos(sourcePos.getX(), endStart + sourcePos.getY(), sourcePos.getZ());
        }

        int stackedY = endStart + (sourcePos.getY() - end.getMinBuildHeight());
        return new BlockPos(sourcePos.getX(), stackedY, sourcePos.getZ());
    }

    // The band a dimension sits in (lower or upper) decides which mapping applies.
    private static BlockPos mapStackedPosToSourcePos(ServerLevel overworld, BlockPos stackedPos, ResourceKey<LevelStem> stem) {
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
        // Any other stem is returned unchanged.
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
        // With the 75/25 weights, rolls 0-74 give a blaze and 75-99 a wither skeleton; the
        // trailing BLAZE return is only reached if the weights sum below 100.
        int roll = level.getRandom().nextInt(100);
        int cursor = 0;
        for (NetherSpawnEntry entry : FORTRESS_SPAWN_REPLACEMENTS) {
            cursor += entry.weight();
            if (roll < cursor) {
                return entry.type();
            }
        }
        return EntityType.BLAZE;
    }

    /**
     * Scans a 15x9x15 box (2025 blocks). It needs at least 26 nether-brick blocks, at least 3 of
     * which are fence or stairs, so scattered bricks alone do not count. Fences and stairs add to
     * both counters.
     */
    private static boolean isFortressArea(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int fortressBlocks = 0;
        int fortressFenceLike = 0;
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

    /**
     * Scans up to 13x7x13 blocks and returns as soon as the 14th blackstone-family block is found.
     */
    private static boolean isBastionArea(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int bastionBlocks = 0;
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
        PortalReference existing = findNearestPortal(level, safePos);
        if (existing != null) {
            return existing;
        }

        // The pocket is cleared before the frame is built because clearing keeps only portal
        // blocks and would erase fresh obsidian.
        prepareArrivalPocket(level, safePos);
        // The frame is 4 wide and 5 tall along X. Its lower-left corner sits one block left of and
        // below safePos, so safePos ends up in the portal's lower-left interior cell.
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
        // Portal blocks go in only after the whole obsidian frame exists. A portal block updated
        // next to an incomplete frame breaks itself.
        for (int x = 1; x <= 2; x++) {
            for (int y = 1; y <= 3; y++) {
                level.setBlockAndUpdate(base.offset(x, y, 0), portal);
            }
        }
        level.playSound(null, safePos, SoundEvents.PORTAL_TRIGGER, SoundSource.BLOCKS, 0.9F, 1.0F);
        level.sendParticles(ParticleTypes.PORTAL, safePos.getX() + 0.5, safePos.getY() + 1.0, safePos.getZ() + 0.5, 32, 0.5, 0.9, 0.5, 0.05);
        // Looked up again rather than built directly, so the result can still be null if the
        // search misses the new portal.
        return findNearestPortal(level, safePos);
    }

    /**
     * Clears an 8x7 area four blocks high above a solid floor at center Y-1, leaving existing
     * portal blocks in place. Nether-band pockets get magma and glowstone; other pockets get
     * torches on the floor corners.
     */
    private static void prepareArrivalPocket(ServerLevel level, BlockPos center) {
        boolean netherDepth = stackedBandForBlockY(center.getY()) == StackedBand.NETHER;
        BlockState floor = netherDepth ? Blocks.NETHERRACK.defaultBlockState() : Blocks.STONE.defaultBlockState();
        BlockState light = netherDepth ? Blocks.GLOWSTONE.defaultBlockState() : Blocks.TORCH.defaultBlockState();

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

    private record PortalReference(BlockPos anchor, BlockPos arrival) {
    }

    private record NetherSpawnEntry(EntityType<? extends Mob> type, int weight) {
    }

    /**
     * minCount and maxCount bound the group size spawned for the chosen type.
     */
    private record SpawnChoice(EntityType<? extends Mob> type, int minCount, int maxCount) {
    }

}
