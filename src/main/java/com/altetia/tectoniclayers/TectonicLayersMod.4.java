package com.altetia.tectoniclayers;
import com.mojang.brigadier.arguments.BoolArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.datafixers.util.Pair;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import it.unimi.dsi.fastutil.longs.LongSets;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.LevelStem;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {

    public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");
    private static boolean endDragonBootstrapped = false;
    /**
     * Native layered worldgen is the default. Starting the game with
     * -Dtectoniclayers.forceLegacyImport=true turns it off.
     */
    private static final boolean NATIVE_LAYERED_WORLDGEN = !Boolean.getBoolean("tectoniclayers.forceLegacyImport");
    /**
     * These sets hold chunks already processed, keyed by ChunkPos.toLong(). fixchunk removes a
     * chunk from all three so its layer rules run again.
     */
    private static final LongSet WATER_CLEANED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    private static final LongSet NETHER_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    private static final LongSet END_IMPORTED_CHUNKS = LongSets.synchronize(new LongOpenHashSet());
    /**
     * Starts from a system property and can be switched at runtime by the debug waterevap command.
     */
    private static volatile boolean DEBUG_WATER_EVAP = Boolean.getBoolean("tectoniclayers.debugWaterEvap");

    public enum StackedBand {
        NETHER,
        OVERWORLD,
        END
    }

    private record PortalReference(BlockPos anchor, BlockPos arrival) {}

    @SubscribeEvent
    public static void onEntityTravelToDimension(EntityTravelToDimensionEvent event) {
        // Non-player entities are left to vanilla dimension travel.
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // Runs before the Nether layer check, so Overworld-to-End travel is always cancelled and
        // redirected inside the Overworld, even when the End layer is off. A player already in the
        // END band is sent back to spawn; from any other band the player goes to the stacked End
        // island.
        if (player.level().dimension() == Level.OVERWORLD
                && event.getDimension() == getEndDimensionKey()) {
            event.setCanceled(true);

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

        // Only Overworld-to-Nether travel is redirected vertically. Every other route keeps
        // vanilla behaviour.
        if (player.level().dimension() != Level.OVERWORLD || event.getDimension() != getNetherDimensionKey()) {
            return;
        }

        ServerLevel level = player.serverLevel();
        PortalReference sourcePortal = findNearestPortal(level, player.blockPosition());
        BlockPos safePos = sourcePortal == null
                ? null
                : PortalLinkStore.get(level.getServer()).getLinkedTarget(sourcePortal.anchor());
        // A stored link can point at an arrival that is no longer usable, so it is checked again.
        // Failing that, it falls back to a search. From the NETHER band the search targets the
        // Overworld band, and from any other band it targets the Nether band.
        if (safePos == null || !isUsablePortalArrival(level, safePos)) {
            ResourceKey<LevelStem> targetStem = stackedBandForBlockY(player.getBlockY()) == StackedBand.NETHER
                    ? LevelStem.OVERWORLD
                    : LevelStem.NETHER;
            safePos = findSafeBandPortalTarget(level, player.blockPosition(), targetStem);
        }

        // The event is still uncancelled here, so returning lets vanilla send the player to the
        // real Nether. Cancelling only after a target is known keeps a player from being stuck
        // with no travel at all.
        if (safePos == null) {
            LOGGER.warn("No safe vertical Nether portal target found near x={}, z={}; allowing vanilla dimension travel.",
                    player.getBlockX(), player.getBlockZ());
            return;
        }

        event.setCanceled(true);

        PortalReference targetPortal = createPortalIfMissing(level, safePos);
        // Links both ways: the source portal's anchor leads to the new portal's arrival, and the
        // new portal's anchor leads back to the source arrival. A return trip therefore lands
        // where the player stood. If either portal is null, nothing is linked and the player goes
        // to the raw safePos.
        if (sourcePortal != null && targetPortal != null) {
            PortalLinkStore store = PortalLinkStore.get(level.getServer());
            store.link(sourcePortal.anchor(), targetPortal.arrival());
            store.link(targetPortal.anchor(), sourcePortal.arrival());
            safePos = targetPortal.arrival();
        }

        // The 0.5 offsets center the player on the block.
        player.teleportTo(level, safePos.getX() + 0.5, safePos.getY(), safePos.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        // Without the cooldown, the player would arrive standing in the target portal and be sent
        // straight back.
        player.setPortalCooldown();
        level.playSound(null, safePos, SoundEvents.PORTAL_TRAVEL, SoundSource.PLAYERS, 0.8F, 1.0F);
        level.sendParticles(ParticleTypes.PORTAL, safePos.getX() + 0.5, safePos.getY() + 1.0, safePos.getZ() + 0.5,
                48, 0.45, 0.8, 0.45, 0.08);
        LOGGER.info("Redirected Nether portal vertically inside Overworld to {}, {}, {}",
                safePos.getX(), safePos.getY(), safePos.getZ());
    }

    @SubscribeEvent
    public static void onPlayerChangedDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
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

        // Real-End arrivals are pulled back to x=0, z=0, 72 blocks above the bottom of the stacked
        // End layer. The chunk is fetched first so the destination exists when the player lands.
        BlockPos target = new BlockPos(0, effectiveEndLayerMinY(overworld) + 72, 0);
        overworld.getChunk(target);
        player.teleportTo(overworld, target.getX() + 0.5, target.getY(), target.getZ() + 0.5,
                player.getYRot(), player.getXRot());
        // Clears fall distance so the teleport does not carry earlier falling into damage on
        // landing.
        player.resetFallDistance();
        LOGGER.info("Recovered player {} from real End into stacked Overworld End layer.",
                player.getScoreboardName());
    }

    private static void teleportFromStackedEndExit(ServerPlayer player) {
        ServerLevel level = player.serverLevel();
        BlockPos spawn = level.getSharedSpawnPos();
        BlockPos safe = findOverworldSurfaceTarget(level, spawn);
        if (safe == null) {
            // If no surface spot is found, the player is placed two blocks above the shared spawn.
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

        // Chunk-sync repair runs once every 60 ticks, about every 3 seconds at 20 ticks per
        // second, in any Overworld band. It runs before the band check so it is not limited to the
        // Nether band.
        if (player.tickCount % 60 == 0) {
            healDeepLayerChunkSyncAroundPlayer(player);
        }

        StackedBand band = stackedBandForBlockY(player.getBlockY());
        if (band != StackedBand.NETHER) {
            return;
        }

        // The interval is used as a modulo divisor, so it must be nonzero. Damage applies only in
        // the NETHER band and only on ticks divisible by the interval. With an interval of 20,
        // that is once per second at 20 ticks per second.
        if (TectonicLayersConfig.boilingWaterDamageEnabled()
                && player.isInWaterOrBubble()
                && player.tickCount % TectonicLayersConfig.boilingWaterDamageIntervalTicks() == 0) {
            // The sound plays only when hurt reports that damage landed, for example not while the
            // player is immune to fire.
            if (player.hurt(player.damageSources().inFire(), TectonicLayersConfig.boilingWaterDamageAmount())) {
                player.playSound(SoundEvents.PLAYER_HURT_ON_FIRE, 0.8F, 1.1F);
            }
        }
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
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
        // Mth.floor rounds toward negative infinity, so y=-0.5 reports as -1, matching the block
        // the source is in.
        int y = Mth.floor(source.getPosition().y);
        ServerLevel level = source.getLevel();
        int threshold = effectiveNetherLayerThresholdY(level);
        int transitionTop = effectiveNetherTransitionTopY(level);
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
        // Each band is inclusive and starts one above the one below it. With threshold 0 and
        // transitionTop 16, the bands are nether ..0, transition 1..16 and overworld
        // 17..overworldMaxY.
        source.sendSuccess(() -> Component.literal(
                "TectonicLayers layers | nether=" + level.getMinBuildHeight() + ".." + threshold
                        + " transition=" + (threshold + 1) + ".." + transitionTop
                        + " overworld=" + (transitionTop + 1) + ".." + TectonicLayersConfig.overworldMaxY()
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

        // BlockPos.containing floors each axis, so the chunk is the one the source position is
        // actually in.
        ChunkPos pos = new ChunkPos(net.minecraft.core.BlockPos.containing(source.getPosition()));
        LevelChunk chunk = level.getChunk(pos.x, pos.z);
        long packed = pos.toLong();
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
        // The bootstrap flag is cleared before respawning, so the dragon setup runs again at the
        // new center, 96 blocks above the End layer bottom.
        endDragonBootstrapped = false;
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

        // Strongholds stay in the Overworld band, so they are located with the Overworld's own
        // generator. The other targets use the injected-structure search.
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
            // An immutable copy is captured by the chat lambdas below, so later changes to found
            // cannot alter the printed or suggested coordinates.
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

        // Searches up to 64 from the command source. A miss asks the player to move closer rather
        // than reporting that the structure does not exist.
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

    /**
     * Lets vanilla locate find Nether and End structures inside the Overworld stack. Each
     * structure is searched in its own source dimension around the mapped origin, and the hit is
     * mapped back into stacked coordinates. Returns null outside the Overworld, when no world seed
     * is available, or when nothing is found.
     */
    public static Pair<BlockPos, net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure>> locateStackedForVanilla(
            ServerLevel level,
            net.minecraft.core.HolderSet<net.minecraft.world.level.levelgen.structure.Structure> structures,
            BlockPos pos,
            int searchRadius,
            boolean skipKnownStructures
    ) {
        if (level.dimension() != Level.OVERWORLD) {
            return null;
        }
        java.util.OptionalLong seed = getWorldSeed();
        if (seed.isEmpty()) {
            return null;
        }

        net.minecraft.core.RegistryAccess registryAccess = level.registryAccess();
        BlockPos best = null;
        net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> bestHolder = null;
        double bestDistSqr = Double.MAX_VALUE;

        for (net.minecraft.core.Holder<net.minecraft.world.level.levelgen.structure.Structure> holder : structures) {
            // A structure with no source stem, or whose layer is disabled, is skipped rather than
            // failing the whole search.
            ResourceKey<LevelStem> stem = com.altetia.tectoniclayers.worldgen.NativeStructureCache
                    .stemFor(registryAccess, seed.getAsLong(), holder.value());
            if (stem == null) {
                continue;
            }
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

            BlockPos bandPos = mapSourcePosToStackedPos(level, result.getFirst(), stem);
            // Distance is measured in stacked coordinates, after mapping back, so results from
            // different source dimensions compare on the same scale as the caller's pos.
            double distSqr = pos.distSqr(bandPos);
            if (distSqr < bestDistSqr) {
                bestDistSqr = distSqr;
                best = bandPos;
                bestHolder = holder;
            }
        }

        return best == null ? null : Pair.of(best, bestHolder);
    }

    public static BlockPos locateInjectedStructure(
            ServerLevel level,
            BlockPos origin,
            net.minecraft.world.level.levelgen.structure.Structure structure,
            int maxRadiusChunks
    ) {
        return findNearestInjectedStructureById(level, origin, structure, maxRadiusChunks);
    }

    /**
     * label is the structure id shown in locate messages, and endLayer marks targets that belong
     * to the End layer.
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

}
