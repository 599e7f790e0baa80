package com.altetia.tectoniclayers;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.stats.Stats;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");

    /**
     * Weak keys let a dragon drop out of this set once nothing else holds it, so its size is only
     * an approximate count of live dragons.
     */
    private static final Set<EnderDragon> ACTIVE_DRAGONS = Collections.newSetFromMap(new WeakHashMap<>());

    /**
     * Counts every call to respawnStackedEndDragonAt, failed ones included, and is used only to
     * number log lines.
     */
    private static int stackedEndDragonSpawnAttempts = 0;
    private static boolean endDragonBootstrapped = false;
    /**
     * Keys are ChunkPos.toLong values. The set is synchronized because it is shared static state;
     * chunks in it are skipped by the layer pass in findNearestStackedStructure.
     */
    private static final LongSet PLAYER_EDITED_DEEP_CHUNKS = LongSets.synchronize(new LongOpenHashSet());

    public enum StackedBand {
        NETHER,
        OVERWORLD,
        END
    }

    private enum StackedLocateTarget {
        NETHER_FORTRESS("minecraft:fortress", false),
        BASTION_REMNANT("minecraft:bastion_remnant", false),
        STRONGHOLD("minecraft:stronghold", false),
        END_CITY("minecraft:end_city", true);

        private final String label;
        /**
         * True selects End-layer rules when chunks are processed before a marker scan; false
         * selects the other layers.
         */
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

    /**
     * Scans square rings of chunks outward by Chebyshev distance, so radius 0 checks only the
     * origin chunk. Up to (2r+1)^2 chunks are visited, and each is generated up to
     * STRUCTURE_STARTS if needed; r = 28 means 57 * 57 = 3249 chunks. The first valid start found
     * in a ring wins, which is not always the closest by straight-line distance.
     */
    private static BlockPos findNearestInjectedStructureById(ServerLevel level, BlockPos origin, Structure structure, int maxRadiusChunks) {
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
                    // Returns the centre of the bounding box: minX 10 with an X span of 5 gives 10
                    // + 5 / 2 = 12.
                    return new BlockPos(box.minX() + box.getXSpan() / 2, box.minY() + box.getYSpan() / 2, box.minZ() + box.getZSpan() / 2);
                }
            }
        }
        return null;
    }

    private static BlockPos findNearestInjectedStructure(ServerLevel level, BlockPos origin, StackedLocateTarget target, int maxRadiusChunks) {
        String structureName = switch (target) {
            case NETHER_FORTRESS -> "fortress";
            case BASTION_REMNANT -> "bastion_remnant";
            case END_CITY -> "end_city";
            // STRONGHOLD has no entry here, so it always yields null from this method.
            default -> null;
        };
        if (structureName == null) {
            return null;
        }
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

    /**
     * Loads each chunk fully and, with forceProcess, applies the layer rules before scanning, so
     * this can cost far more than a structure-start lookup. Chunks listed as player-edited are
     * scanned as they are.
     */
    private static BlockPos findNearestStackedStructure(ServerLevel level, BlockPos origin, StackedLocateTarget target, int maxRadiusChunks, boolean forceProcess) {
        ChunkPos originChunk = new ChunkPos(origin);
        int minY = locateMinY(level, target);
        int maxY = locateMaxY(level, target);
        for (int radius = 0; radius <= maxRadiusChunks; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    ChunkPos pos = new ChunkPos(originChunk.x + dx, originChunk.z + dz);
                    LevelChunk chunk = level.getChunk(pos.x, pos.z);
                    long packed = pos.toLong();
                    // Chunks edited by players are left untouched; others get their layer rules applied first.
                    if (forceProcess && !PLAYER_EDITED_DEEP_CHUNKS.contains(packed)) {
                        boolean processEnd = target.endLayer();
                        // End targets process only the End layer and all other targets process
                        // only the non-End layers, so one call never runs both passes on a chunk.
                        processLayerRulesOnChunk(level, chunk, packed, true, !processEnd, processEnd);
                    }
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
        return switch (target) {
            case NETHER_FORTRESS, BASTION_REMNANT -> effectiveNetherLayerMinY(level);
            case STRONGHOLD -> level.getMinBuildHeight();
            case END_CITY -> effectiveEndLayerMinY(level);
        };
    }

    private static int locateMaxY(ServerLevel level, StackedLocateTarget target) {
        return switch (target) {
            case NETHER_FORTRESS, BASTION_REMNANT -> effectiveNetherLayerMaxY(level);
            // Clamped to the top buildable Y so the scan never reads above the world.
            case STRONGHOLD -> Math.min(level.getMaxBuildHeight() - 1, TectonicLayersConfig.overworldMaxY());
            case END_CITY -> effectiveEndLayerMaxY(level);
        };
    }

    private static BlockPos findStackedStructureMarker(ServerLevel level, LevelChunk chunk, StackedLocateTarget target, int minY, int maxY) {
        // An empty or inverted Y range, such as a layer that does not fit the world height, finds
        // nothing.
        if (maxY < minY) {
            return null;
        }
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Y is the outer loop, so the lowest matching block in the chunk is returned. A single
        // matching block counts as a hit.
        for (int y = minY; y <= maxY; y++) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    cursor.set(baseX + x, y, baseZ + z);
                    BlockState state = level.getBlockState(cursor);
                    if (isStackedStructureMarker(state, target)) {
                        // The cursor is reused for every position, so the hit has to be copied
                        // before it is returned.
                        return cursor.immutable();
                    }
                }
            }
        }
        return null;
    }

    private static boolean isStackedStructureMarker(BlockState state, StackedLocateTarget target) {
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
        // Incremented before any check, so the count includes attempts that fail below.
        stackedEndDragonSpawnAttempts++;
        LOGGER.info("respawnStackedEndDragonAt call #{}: center=({}, {}, {}) level={} existingRuntimeDragons={} activeSet={} endBand={}..{}",
                stackedEndDragonSpawnAttempts,
                center.getX(), center.getY(), center.getZ(),
                level.dimension().location(),
                countRuntimeDragons(level),
                ACTIVE_DRAGONS.size(),
                effectiveEndLayerMinY(level), effectiveEndLayerMaxY(level));
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(level);
        if (dragon == null) {
            LOGGER.warn("respawnStackedEndDragonAt call #{} failed: EntityType.ENDER_DRAGON.create returned null", stackedEndDragonSpawnAttempts);
            return false;
        }
        // The fight is anchored at x = 0, z = 0 on the bottom of the End layer, not at the spawn
        // point passed in.
        dragon.setFightOrigin(new BlockPos(0, effectiveEndLayerMinY(level), 0));
        dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        // The 0.5 offsets centre the dragon on the block's horizontal middle.
        dragon.setPos(center.getX() + 0.5D, center.getY(), center.getZ() + 0.5D);
        dragon.setYRot(level.getRandom().nextFloat() * 360.0F);
        BlockPos origin = dragon.getFightOrigin();
        LOGGER.info("Created EnderDragon before addFreshEntity: id={} pos=({}, {}, {}) fightOrigin=({}, {}, {}) runtimeCountBefore={} activeSetBefore={}",
                dragon.getStringUUID(),
                dragon.getX(), dragon.getY(), dragon.getZ(),
                origin.getX(), origin.getY(), origin.getZ(),
                countRuntimeDragons(level),
                ACTIVE_DRAGONS.size());
        if (!level.addFreshEntity(dragon)) {
            LOGGER.warn("addFreshEntity rejected EnderDragon id={} pos=({}, {}, {})",
                    dragon.getStringUUID(),
                    dragon.getX(), dragon.getY(), dragon.getZ());
            // A dragon the level rejected is discarded so no stray instance remains.
            dragon.discard();
            return false;
        }
        LOGGER.info("EnderDragon added: id={} runtimeCountAfter={} activeSetAfter={}",
                dragon.getStringUUID(),
                countRuntimeDragons(level),
                ACTIVE_DRAGONS.size());
        // Set only after the dragon is actually in the level, then persisted.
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
        // A return value of 1 tells the command dispatcher the command succeeded once.
        return 1;
    }

    /**
     * The checks run in this order: NETHER_DEPTH beats everything at or below the threshold, and
     * END_LAYER beats TRANSITION if the End layer starts at or below the transition top.
     */
    private static String describeDepthZone(ServerLevel level, int y, int threshold, int transitionTop) {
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
        // Only Overworld dragons at most 32 blocks below the End layer count; with an End minimum
        // of 200, that means Y of 168 or more. This runs again for every such death.
        if (!(dragon.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD || dragon.getBlockY() < effectiveEndLayerMinY(level) - 32) {
            return;
        }
        BlockPos center = new BlockPos(0, effectiveEndLayerMinY(level) + 64, 0);
        buildStackedEndExitPortal(level, center);
        // The gateway sits 96 blocks east and 74 blocks above the portal centre, which is the End
        // minimum plus 138.
        buildStackedEndGateway(level, center.offset(96, 74, 0));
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
        // The anchor case is checked first and does not depend on the bed-explosion setting.
        if (stackedBandForBlockY(pos.getY()) == StackedBand.NETHER && tryHandleDeepRespawnAnchor(event, player, level, pos, state)) {
            return;
        }

        if (!TectonicLayersConfig.netherDepthBedsExplode()) {
            return;
        }
        if (stackedBandForBlockY(pos.getY()) != StackedBand.NETHER || !(state.getBlock() instanceof BedBlock)) {
            return;
        }

        // The event is cancelled before the explosion so the normal bed interaction does not also
        // run.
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
        if (!stack.is(Items.ENDER_EYE)) {
            return;
        }

        // Ender eyes lead to the stacked stronghold markers instead of the vanilla stronghold search.
        ServerLevel level = player.serverLevel();
        // Returns without cancelling when no marker lies within 28 chunks, which leaves the normal
        // ender eye behaviour in place.
        BlockPos target = findNearestStackedStructure(level, player.blockPosition(), StackedLocateTarget.STRONGHOLD, 28, true);
        if (target == null) {
            return;
        }

        EyeOfEnder eye = new EyeOfEnder(level, player.getX(), player.getY(0.5D), player.getZ());
        eye.setItem(stack);
        eye.signalTo(target);
        level.gameEvent(GameEvent.PROJECTILE_SHOOT, eye.position(), GameEvent.Context.of(player));
        level.addFreshEntity(eye);
        // The pitch is randomised between 0.33 and 0.5.
        float pitch = Mth.lerp(level.random.nextFloat(), 0.33F, 0.5F);
        level.playSound(null, player.getX(), player.getY(), player.getZ(), SoundEvents.ENDER_EYE_LAUNCH, SoundSource.NEUTRAL, 1.0F, pitch);
        stack.consume(1, player);
        player.awardStat(Stats.ITEM_USED.get(Items.ENDER_EYE));
        player.swing(event.getHand(), true);
        // Cancelling stops the normal ender eye use, so only one eye is thrown.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    // A charged anchor in the nether depth band sets the overworld respawn point instead of exploding.
    private static boolean tryHandleDeepRespawnAnchor(PlayerInteractEvent.RightClickBlock event, ServerPlayer player, ServerLevel level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof RespawnAnchorBlock)) {
            return false;
        }
        ItemStack stack = event.getItemStack();
        // Glowstone goes to normal anchor handling so the anchor can still be charged.
        if (stack.is(Items.GLOWSTONE)) {
            return false;
        }

        int charges = state.getValue(RespawnAnchorBlock.CHARGE);
        // An uncharged anchor also falls through to normal handling.
        if (charges <= 0) {
            return false;
        }

        // The respawn point is set in the Overworld, because the deep band is part of that
        // dimension. No charge is used up.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
        BlockPos respawnPos = findSafeAnchorRespawnPos(level, pos);
        player.setRespawnPosition(Level.OVERWORLD, respawnPos, player.getYRot(), false, true);
        level.playSound(null, pos, SoundEvents.RESPAWN_ANCHOR_SET_SPAWN, SoundSource.BLOCKS, 1.0F, 1.0F);
        return true;
    }

    /**
     * Tries the two blocks above the anchor first, then rings of radius 1 to 4 at anchor level (8
     * + 16 + 24 + 32 = 80 spots), each needing solid ground with two free blocks above. If none
     * qualifies, the spot above the anchor is returned even when it is blocked.
     */
    private static BlockPos findSafeAnchorRespawnPos(ServerLevel level, BlockPos anchorPos) {
        BlockPos above = anchorPos.above();
        BlockPos twoAbove = anchorPos.above(2);
        if (level.getBlockState(above).isAir() && level.getBlockState(twoAbove).isAir()) {
            return above;
        }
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
        return above;
    }

    @SubscribeEvent
    public static void onCanPlayerSleep(CanPlayerSleepEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD || !TectonicLayersConfig.netherDepthBedsExplode()) {
            return;
        }
        if (stackedBandForBlockY(event.getPos().getY()) != StackedBand.NETHER) {
            return;
        }
        if (!(event.getState().getBlock() instanceof BedBlock)) {
            return;
        }
        // The problem is set and the bed is exploded only for server players, so other sleepers
        // are left to the normal checks.
        if (event.getEntity() instanceof ServerPlayer player) {
            event.setProblem(Player.BedSleepingProblem.NOT_POSSIBLE_HERE);
            tryExplodeBedInNetherDepth(player.serverLevel(), event.getPos(), event.getState());
        }
    }
}
