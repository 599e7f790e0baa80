package com.altetia.tectoniclayers;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");

    /**
     * Backed by a WeakHashMap, so a dragon leaves the set once it is garbage-collected and no
     * explicit removal is required.
     */
    private static final Set<EnderDragon> ACTIVE_DRAGONS =
            Collections.newSetFromMap(new WeakHashMap<>());
    private static int stackedEndBootstrapCalls;
    /**
     * Long.MIN_VALUE never equals a real game time, so the first explosion is never suppressed.
     */
    private static long lastBedExplosionTick = Long.MIN_VALUE;
    private static BlockPos lastBedExplosionPos = BlockPos.ZERO;
    private static boolean endDragonBootstrapped;
    /**
     * Keys are ChunkPos.asLong values. The sets are synchronized because they are static and
     * shared.
     */
    private static final LongSet WATER_CLEANED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    private static final LongSet NETHER_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    private static final LongSet END_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());

    public enum StackedBand {
        NETHER,
        OVERWORLD,
        END
    }

    @SubscribeEvent
    public static void onUseItemOnBlock(UseItemOnBlockEvent event) {
        // Runs only after the block has had its chance to handle the click, so block interactions
        // keep their vanilla behaviour.
        if (event.getUsePhase() != UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK) {
            return;
        }
        if (!(event.getPlayer() instanceof ServerPlayer player) || player.level().dimension() != Level.OVERWORLD) {
            return;
        }
        ServerLevel level = player.serverLevel();
        // The crystal path applies only from 16 blocks below the End band upward.
        if (event.getItemStack().is(Items.END_CRYSTAL)
                && player.getBlockY() >= effectiveEndLayerMinY(level) - 16) {
            if (tryRespawnStackedEndDragonFromCrystal(player, event.getUseOnContext().getClickedPos())) {
                event.cancelWithResult(ItemInteractionResult.SUCCESS);
                return;
            }
        }
        if (!TectonicLayersConfig.netherDepthWaterEvaporates() || !event.getItemStack().is(Items.WATER_BUCKET)) {
            return;
        }
        BlockPos target = resolveWaterPlacementTarget(event.getUseOnContext());
        // Only targets in the Nether band are affected. Cauldrons keep their normal bucket
        // handling.
        if (stackedBandForBlockY(target.getY()) != StackedBand.NETHER || isCauldronLike(level.getBlockState(target))) {
            return;
        }
        // Cancelling means the vanilla bucket placement never runs, so no water appears in the
        // Nether band.
        event.cancelWithResult(ItemInteractionResult.SUCCESS);
        playWaterEvaporationFeedback(level, target);
    }

    private static boolean tryRespawnStackedEndDragonFromCrystal(ServerPlayer player, BlockPos clickedPos) {
        ServerLevel level = player.serverLevel();
        BlockPos center = new BlockPos(0, effectiveEndLayerMinY(level) + 64, 0);
        // The click must be strictly within 8 blocks of (0, endMin + 64, 0), and an exit portal
        // must already exist there.
        if (!clickedPos.closerThan(center, 8.0) || !hasStackedEndExitPortal(level, center)) {
            return false;
        }

        // The box is 512 by 512 horizontally and runs from endMin - 32 to endMax + 64. This
        // matches the box used by the bootstrap.
        AABB fightBox = new AABB(-256.0, effectiveEndLayerMinY(level) - 32.0, -256.0, 256.0, effectiveEndLayerMaxY(level) + 64.0, 256.0);
        if (hasStackedEndDragon(level, fightBox)) {
            return false;
        }

        // Players in creative mode keep the crystal.
        if (!player.getAbilities().instabuild) {
            player.getMainHandItem().shrink(1);
        }
        // The dragon spawns at endMin + 96, the same height the bootstrap uses.
        respawnStackedEndDragonAt(level, center.above(32));
        return true;
    }


    private static void tryExplodeBedInNetherDepth(ServerLevel level, BlockPos pos, BlockState state) {
        long gameTime = level.getGameTime();
        // Two calls in the same tick within 3 blocks of each other are treated as one bed. For
        // example, both halves being triggered in one tick give a single explosion.
        if (gameTime == lastBedExplosionTick && lastBedExplosionPos.closerThan(pos, 3.0)) {
            return;
        }
        lastBedExplosionTick = gameTime;
        lastBedExplosionPos = pos.immutable();

        // Defaults to pos when the state lacks PART or FACING. In that case only one block is
        // removed.
        BlockPos otherHalf = pos;
        if (state.hasProperty(BedBlock.PART) && state.hasProperty(BedBlock.FACING)) {
            Direction facing = state.getValue(BedBlock.FACING);
            otherHalf = state.getValue(BedBlock.PART) == BedPart.FOOT ? pos.relative(facing) : pos.relative(facing.getOpposite());
        }

        // Both halves are removed before the explosion, so the explosion never acts on the bed
        // itself. The second half is removed only if it is still a bed.
        level.removeBlock(pos, false);
        if (!otherHalf.equals(pos) && level.getBlockState(otherHalf).getBlock() instanceof BedBlock) {
            level.removeBlock(otherHalf, false);
        }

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
        // A replaceable clicked block, such as grass, is itself the target. Otherwise the target
        // is the neighbour on the clicked face.
        if (clickedState.canBeReplaced()) {
            return clicked;
        }
        return clicked.relative(context.getClickedFace());
    }

    private static boolean isCauldronLike(BlockState state) {
        return state.is(Blocks.CAULDRON)
                || state.is(Blocks.WATER_CAULDRON)
                || state.is(Blocks.LAVA_CAULDRON)
                || state.is(Blocks.POWDER_SNOW_CAULDRON);
    }


    /**
     * Covers the 3x3 chunks around the player. Chunks that are not loaded right now are skipped
     * rather than loaded.
     */
    private static void healDeepLayerChunkSyncAroundPlayer(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        if (level.dimension() != Level.OVERWORLD) {
            return;
        }
        boolean processNether = true;
        boolean processEnd = true;
        ChunkPos center = player.chunkPosition();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int cx = center.x + dx;
                int cz = center.z + dz;
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) {
                    continue;
                }
                long packed = ChunkPos.asLong(cx, cz);
                // A chunk already marked as imported still counts as not ready if
                // hasDeepOverworldLeak finds a leak in it.
                boolean netherReady = !processNether
                        || (NETHER_IMPORTED_CHUNKS.contains(packed) && !hasDeepOverworldLeak(level, chunk));
                boolean endReady = !processEnd || END_IMPORTED_CHUNKS.contains(packed);
                if (netherReady && endReady) {
                    continue;
                }
                // Forget the chunk so its layer content gets imported again
                if (processNether && !netherReady) {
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
        // Counts as near from 48 blocks below the Nether band to 96 blocks above it. For the End
        // band the window is 48 blocks on each side.
        return hasNetherLayer()
                && player.getBlockY() >= effectiveNetherLayerMinY(level) - 48
                && player.getBlockY() <= effectiveNetherLayerMaxY(level) + 96;
    }

    private static boolean isPlayerNearEndLayer(ServerPlayer player) {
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
        if (!TectonicLayersConfig.netherDepthReplaceHostileSpawns()) {
            return;
        }
        // This is done per player near the Nether band. Monsters inside a 64-block cube around the
        // player are counted against a cap of 90.
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !isPlayerNearNetherLayer(player, level)) {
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
            int nearby = level.getEntitiesOfClass(Mob.class, area, TectonicLayersMod::isDeepLayerMonster).size();
            if (nearby >= 90) {
                continue;
            }

            // Makes at most two pack attempts per player per call. Each attempt targets a random
            // point 24 to 96 blocks away, inclusive.
            for (int i = 0; i < 2; i++) {
                double angle = level.getRandom().nextDouble() * (Math.PI * 2.0);
                int distance = Mth.nextInt(level.getRandom(), 24, 96);
                int x = Mth.floor(player.getX() + Math.cos(angle) * distance);
                int z = Mth.floor(player.getZ() + Math.sin(angle) * distance);
                BlockPos spawnPos = findDeepGroundSpawnPos(level, x, z, effectiveNetherLayerMaxY(level));
                // The spawn point must be at least 24 blocks from every player, spectators
                // included.
                if (spawnPos == null || !isFarEnoughFromPlayers(level, spawnPos, 24.0)) {
                    continue;
                }

                int spawned = spawnDeepNetherPack(level, spawnPos);
                if (spawned > 0) {
                    nearby += spawned;
                }
                if (nearby >= 90) {
                    break;
                }
            }
        }
    }

    /**
     * Returns null if the column's chunk is absent. Otherwise it scans downward and returns the
     * highest two-block air gap free of fluid whose floor blocks motion and holds no water.
     */
    private static BlockPos findDeepGroundSpawnPos(ServerLevel level, int x, int z, int thresholdY) {
        if (!level.getChunkSource().hasChunk(x >> 4, z >> 4)) {
            return null;
        }
        int minY = Math.max(level.getMinBuildHeight() + 8, effectiveNetherLayerMinY(level));
        // Capping at build height - 3 keeps the head check at y + 1 inside the world. If minY ends
        // up above maxY, nothing is scanned and the result is null.
        int maxY = Math.min(thresholdY + 8, level.getMaxBuildHeight() - 3);
        BlockPos.MutableBlockPos feet = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos head = new BlockPos.MutableBlockPos();
        BlockPos.MutableBlockPos below = new BlockPos.MutableBlockPos();
        for (int y = maxY; y >= minY; y--) {
            feet.set(x, y, z);
            head.set(x, y + 1, z);
            below.set(x, y - 1, z);
            if (!level.getBlockState(feet).isAir()
                    || !level.getBlockState(head).isAir()
                    || !level.getFluidState(feet).isEmpty()
                    || !level.getFluidState(head).isEmpty()) {
                continue;
            }
            if (level.getBlockState(below).blocksMotion() && !level.getFluidState(below).is(FluidTags.WATER)) {
                return feet.immutable();
            }
        }
        return null;
    }

    private static int spawnDeepNetherPack(ServerLevel level, BlockPos basePos) {
        // The first mob fixes the type for the whole pack. Extra mobs are placed within ±3 blocks
        // horizontally at the same Y and are validated one by one.
        SpawnChoice choice = pickDeepNetherSpawnChoice(level, basePos);
        Mob first = createDeepNetherMob(level, basePos, choice.type());
        // An entity that was created but not added is discarded, so no detached mob is left
        // behind.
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
            // A pack with min 2 and max 4 gets 1 to 3 extra mobs. The upper bound for extras is
            // never above 4.
            packExtra = Mth.nextInt(level.getRandom(), Math.max(0, choice.minCount() - 1), Math.min(4, choice.maxCount() - 1));
        } else if (firstType == EntityType.MAGMA_CUBE || firstType == EntityType.ZOMBIFIED_PIGLIN) {
            packExtra = Mth.nextInt(level.getRandom(), 1, 3);
        } else if (firstType == EntityType.WITHER_SKELETON) {
            packExtra = Mth.nextInt(level.getRandom(), 0, 2);
        } else if (firstType == EntityType.BLAZE) {
            packExtra = Mth.nextInt(level.getRandom(), 0, 1);
        }
        for (int i = 0; i < packExtra; i++) {
            BlockPos around = basePos.offset(level.getRandom().nextInt(7) - 3, 0, level.getRandom().nextInt(7) - 3);
            // The cast holds because firstType was read from a Mob.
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

    /**
     * Makes up to five attempts, then returns null. With forcedType set, every attempt uses the
     * same type, but ghast and blaze positions are searched again each time.
     */
    private static Mob createDeepNetherMob(ServerLevel level, BlockPos basePos, EntityType<? extends Mob> forcedType) {
        boolean fortressArea = isFortressArea(level, basePos);
        for (int attempt = 0; attempt < 5; attempt++) {
            EntityType<? extends Mob> type = forcedType != null
                    ? forcedType
                    : pickDeepNetherSpawnChoice(level, basePos, fortressArea).type();
            Mob mob = type.create(level);
            if (mob == null) {
                continue;
            }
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
            // The mob is positioned before the obstruction check and finalizeSpawn, because both
            // depend on the final position.
            mob.moveTo(spawnPos.getX() + 0.5, spawnPos.getY(), spawnPos.getZ() + 0.5, level.getRandom().nextFloat() * 360.0F, 0.0F);
            if (!mob.checkSpawnObstruction(level)) {
                mob.discard();
                continue;
            }
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(spawnPos), MobSpawnType.EVENT, null);
            // finalizeSpawn can leave the mob dead, so the mob is checked once more before it is
            // returned.
            if (!mob.isAlive()) {
                mob.discard();
                continue;
            }
            return mob;
        }
        return null;
    }

    private static boolean isFarEnoughFromPlayers(ServerLevel level, BlockPos pos, double minDistance) {
        double minSq = minDistance * minDistance;
        for (ServerPlayer player : level.players()) {
            // Squared distances avoid a square root. X and z are centred in the block, but y is
            // not.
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
                // deathTime equals 150 on exactly one tick of the death animation, so the portal
                // is built at most once per dragon. It is also skipped when an exit portal already
                // stands at endMin + 64.
                if (dragon.isDeadOrDying() && dragon.deathTime == 150) {
                    BlockPos portalCenter = new BlockPos(0, endStartY + 64, 0);
                    if (!hasStackedEndExitPortal(level, portalCenter)) {
                        // The bedrock disc covers dx*dx + dz*dz <= 4, which is radius 2. Only the
                        // four cardinal edge cells (distSq == 4) get three-high pillars above it.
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

                        // The eight cells around the centre are overwritten with portal blocks, so
                        // bedrock remains only in the outer ring and the centre column.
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

    /**
     * Runs once per call. Once endDragonBootstrapped is true, it stops here until the flag is
     * cleared.
     */
    private static void bootstrapStackedEndFight(ServerLevel level) {
        stackedEndBootstrapCalls++;
        // Logged on every call, before any early return. This includes a scan of all loaded
        // dragons.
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
        if (endDragonBootstrapped) {
            return;
        }

        int endStartY = effectiveEndLayerMinY(level);
        boolean playerNearby = false;
        for (ServerPlayer player : level.players()) {
            // The check has no upper bound, so any non-spectator at or above endMin - 48 counts.
            if (!player.isSpectator() && player.getBlockY() >= endStartY - 48) {
                playerNearby = true;
                break;
            }
        }

        if (!playerNearby) {
            return;
        }

        BlockPos exitCenter = new BlockPos(0, endStartY + 64, 0);
        if (hasStackedEndExitPortal(level, exitCenter)) {
            endDragonBootstrapped = true;
            markLayeredPersistentDataDirty();
            return;
        }

        AABB fightBox = new AABB(-256.0, endStartY - 32.0, -256.0, 256.0, effectiveEndLayerMaxY(level) + 64.0, 256.0);
        if (hasStackedEndDragon(level, fightBox)) {
            endDragonBootstrapped = true;
            markLayeredPersistentDataDirty();
            return;
        }

        // A failed respawn leaves the flag false, so the next call tries again. After a successful
        // respawn, the flag is set by a later call that finds the dragon alive in the fight box.
        if (!respawnStackedEndDragonAt(level, new BlockPos(0, endStartY + 96, 0))) {
            return;
        }
        LOGGER.info("Bootstrapped stacked End dragon at y={} in Overworld End layer.", endStartY + 96);
    }

    private static boolean hasStackedEndDragon(ServerLevel level, AABB fightBox) {
        // The isAlive filter excludes dragons playing their death animation, so a dying dragon
        // does not block a respawn.
        return !level.getEntitiesOfClass(EnderDragon.class, fightBox, LivingEntity::isAlive).isEmpty();
    }

    private static int countRuntimeDragons(ServerLevel level) {
        // Used only for the log line. It sees loaded dragons within ±30,000 blocks and the full
        // build height.
        AABB world = new AABB(-30_000.0, level.getMinBuildHeight(), -30_000.0, 30_000.0, level.getMaxBuildHeight(), 30_000.0);
        return level.getEntitiesOfClass(EnderDragon.class, world, LivingEntity::isAlive).size();
    }

    private static void teleportToStackedEndIsland(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos target = prepareStackedEndArrivalPlatform(level);
        // The platform is prepared before the teleport, and the fall distance is reset so that
        // accumulated fall damage is not applied on arrival.
        player.teleportTo(level, target.getX() + 0.5, target.getY(), target.getZ() + 0.5, player.getYRot(), player.getXRot());
        player.resetFallDistance();
    }

    /**
     * minCount and maxCount bound the size of a pack, counting the first mob.
     */
    private record SpawnChoice(EntityType<? extends Mob> type, int minCount, int maxCount) {
    }
}
