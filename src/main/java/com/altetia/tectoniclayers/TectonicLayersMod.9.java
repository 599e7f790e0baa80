package com.altetia.tectoniclayers;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.common.Mod;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
	public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");
	private static MinecraftServer currentServer;
	/**
	 * A concurrent set lets the warn-once check run from several threads without a duplicate add.
	 */
	private static final Set<String> BANDREF_PARITY_LOGGED = ConcurrentHashMap.newKeySet();
	private static final Field PENDING_BLOCK_ENTITIES_FIELD = findPendingBlockEntitiesField();

	/**
	 * minY is inclusive and maxYExclusive is not. With minY -64 and maxYExclusive 320,
	 * maxYInclusive is 319 and containsY(320) is false.
	 */
	public record BandRef(ResourceKey<LevelStem> stemKey, int minY, int maxYExclusive, int nativeMinY, int nativeHeight) {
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

	/**
	 * The position itself is rescheduled after 1 tick and its six neighbours after 2.
	 */
	private static void scheduleLavaNeighborReticks(ServerLevel level, BlockPos pos) {
        level.scheduleTick(pos, Fluids.LAVA, 1);
        level.scheduleTick(pos.above(), Fluids.LAVA, 2);
        level.scheduleTick(pos.below(), Fluids.LAVA, 2);
        level.scheduleTick(pos.north(), Fluids.LAVA, 2);
        level.scheduleTick(pos.south(), Fluids.LAVA, 2);
        level.scheduleTick(pos.east(), Fluids.LAVA, 2);
        level.scheduleTick(pos.west(), Fluids.LAVA, 2);
	}

    private static boolean isNetherImportProtected(BlockState state) {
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
        // Section indices for Y outside the world are clamped to the array, so the loop never
        // indexes out of range.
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
        // Stronghold blocks are always protected. Other solid, fluid-free blocks never are. Air
        // and fluid are protected only near stronghold blocks.
        if (isStrongholdStructureState(state)) {
            return true;
        }
        if (!state.isAir() && state.getFluidState().isEmpty()) {
            return false;
        }
        return isNearStrongholdStructure(level, pos);
    }

    private static boolean isNearStrongholdStructure(ServerLevel level, BlockPos pos) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // The box is 11 x 7 x 11, up to 847 block reads per call. It returns on the first match.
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
        // Lava is written through the section directly. Every other state goes through
        // setChunkBlock and its falling-block check.
        if (state.getFluidState().is(FluidTags.LAVA)) {
            setChunkBlockSilently(chunk, pos, state);
            return;
        }
        setChunkBlock(chunk, pos, state);
    }

    private static void setChunkBlock(net.minecraft.world.level.chunk.LevelChunk chunk, BlockPos pos, BlockState state) {
        // A falling block over air or fluid is replaced with a solid block for its band: end stone
        // in the END band, netherrack otherwise. The block below is read from this same chunk.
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
        chunk.setBlockState(pos, state, false);
    }

    private static void setChunkBlockSilently(net.minecraft.world.level.chunk.LevelChunk chunk, BlockPos pos, BlockState state) {
        net.minecraft.world.level.chunk.LevelChunkSection[] sections = chunk.getSections();
        int sectionIndex = chunk.getSectionIndex(pos.getY());
        // Positions outside the chunk's section array are dropped without a write.
        if (sectionIndex < 0 || sectionIndex >= sections.length) {
            return;
        }
        net.minecraft.world.level.chunk.LevelChunkSection section = sections[sectionIndex];
        // A null section cannot take a direct write, so it goes through the normal chunk path.
        if (section == null) {
            chunk.setBlockState(pos, state, false);
            return;
        }
        // Masking with 15 gives section-local coordinates and also works for negative X, Y and Z.
        // Writing into the section skips the chunk-level setBlockState, so the unsaved flag and
        // the light check below are done here by hand.
        section.setBlockState(pos.getX() & 15, pos.getY() & 15, pos.getZ() & 15, state, false);
        chunk.setUnsaved(true);
        chunk.getLevel().getLightEngine().checkBlock(pos);
    }

    private static void clearImportedBlockEntity(net.minecraft.world.level.chunk.LevelChunk chunk, BlockPos pos) {
        // The block entity is removed from the live map and, when the field was found, from the
        // pending map as well. If the field is null, only the live entry goes.
        chunk.removeBlockEntity(pos);
        if (PENDING_BLOCK_ENTITIES_FIELD == null) {
            return;
        }
        try {
            Object value = PENDING_BLOCK_ENTITIES_FIELD.get(chunk);
            if (value instanceof Map<?, ?> pending) {
                pending.remove(pos);
            }
        } catch (IllegalAccessException ignored) {
        }
    }

    /**
     * Walks up from LevelChunk through its superclasses until a class declares the field. Returns
     * null if none does or if access is refused. It runs once, when the class initialises.
     */
    private static Field findPendingBlockEntitiesField() {
        Class<?> type = net.minecraft.world.level.chunk.LevelChunk.class;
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
        // Bedrock becomes netherrack and water is removed. All other states pass through
        // unchanged.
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
        // depth is 0 at dstMaxY and 1 at or below dstMaxY - band. With band 16 and dstMaxY 0, y =
        // -4 gives 4 / 16 = 0.25. Math.max keeps a zero band from dividing by zero.
        double depth = (double) (dstMaxY - Mth.clamp(y, bandBottom, dstMaxY)) / Math.max(1, band);
        if (sourceState.getFluidState().is(FluidTags.LAVA)) {
            // Lava survives only in the deepest tenth of the band; higher up it becomes air.
            return depth < 0.90 ? Blocks.AIR.defaultBlockState() : sourceState;
        }
        if (!sourceState.getFluidState().isEmpty()) {
            return Blocks.AIR.defaultBlockState();
        }
        // Non-solid blocks without a block entity are kept only at depth 0.92 or more. Blocks with
        // a block entity are always kept here.
        if (!sourceState.isAir() && !sourceState.blocksMotion() && !sourceState.hasBlockEntity() && depth < 0.92) {
            return Blocks.AIR.defaultBlockState();
        }
        return sourceState;
    }

    private static int mapDeepYToNetherY(int y, int dstMaxY, int srcMinY, int srcMaxY, int sourceHeight) {
        // Empty source or destination heights return srcMinY rather than divide by zero.
        if (sourceHeight <= 0) {
            return srcMinY;
        }
        int dstMinY = TectonicLayersConfig.tectonicMinY();
        int dstHeight = dstMaxY - dstMinY;
        if (dstHeight <= 0) {
            return srcMinY;
        }
        // ratio maps the destination range onto the source range. With dstMinY -512, dstMaxY -64,
        // srcMinY 0 and sourceHeight 256, y = -288 gives 0.5 and round(127.5) = 128.
        float ratio = (float) (y - dstMinY) / (float) dstHeight;
        ratio = Mth.clamp(ratio, 0.0F, 1.0F);
        // Because of the clamp, the result always stays within srcMinY .. srcMinY + sourceHeight -
        // 1.
        return Math.round(srcMinY + ratio * (float) (sourceHeight - 1));
    }

    public static int effectiveNetherLayerThresholdY(ServerLevel overworld) {
        // When the Nether is the lower band, the threshold is that band's top block: min Y +
        // source height - 1.
        if (isNetherLowerBand()) {
            return stackedMinYForStem(net.minecraft.world.level.dimension.LevelStem.NETHER, overworld)
                    + effectiveSourceHeight(overworld, net.minecraft.world.level.dimension.LevelStem.NETHER, fallbackSourceHeight(net.minecraft.world.level.dimension.LevelStem.NETHER)) - 1;
        }
        int configured = TectonicLayersConfig.netherLayerThresholdY();
        int minBuildHeight = overworld != null ? overworld.getMinBuildHeight() : activeStackedWorldMinY();
        int maxBuildHeight = overworld != null ? overworld.getMaxBuildHeight() : activeStackedWorldMaxYExclusive();
        ResourceKey<LevelStem> lowerStem = configuredBelowStemOrNull();
        if (lowerStem == LevelStem.NETHER) {
            // Any value other than -80 is used as configured, kept 16 blocks inside the build
            // range. -80 itself selects the fit below.
            if (configured != -80) {
                return Mth.clamp(configured, minBuildHeight + 16, maxBuildHeight - 16);
            }
            // With min build height -320 and source height 256, autoFit is -65. It is capped to
            // -80 and then clamped to at least -304.
            int autoFitThreshold = minBuildHeight + effectiveLowerBandSourceHeight(overworld) - 1;
            int cappedThreshold = Math.min(-80, autoFitThreshold);
            return Mth.clamp(cappedThreshold, minBuildHeight + 16, maxBuildHeight - 16);
        }
        // Without a lower Nether, the threshold lies band + 1 blocks below the world floor, so no
        // block Y reaches it.
        return minBuildHeight - netherTerrainTransitionBand() - 1;
    }

    public static int effectiveNetherTransitionTopY(ServerLevel overworld) {
        // The transition zone spans the band width above the threshold.
        return effectiveNetherLayerThresholdY(overworld) + netherTerrainTransitionBand();
    }

    public static int effectiveOverworldLayerMinY(ServerLevel overworld) {
        // The bandForStem value is returned, and the legacy value is only compared. If the band is
        // missing, MAX_VALUE is returned.
        int legacy = activeStackedLayout().overworldMinY();
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.OVERWORLD);
        int viaBandRef = (band != null) ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-min|" + net.minecraft.world.level.dimension.LevelStem.OVERWORLD.location())) {
            LOGGER.warn("D1c parity mismatch (layer min) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.OVERWORLD.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int effectiveOverworldLayerMaxY(ServerLevel overworld) {
        // The bandForStem inclusive max is returned. If the band is missing, MIN_VALUE is
        // returned, which no real Y falls below.
        int legacy = activeStackedLayout().overworldMaxY();
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.OVERWORLD);
        int viaBandRef = (band != null) ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-max|" + net.minecraft.world.level.dimension.LevelStem.OVERWORLD.location())) {
            LOGGER.warn("D1c parity mismatch (layer max) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.OVERWORLD.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    private static int effectiveNetherPortalTargetY(ServerLevel overworld) {
        // The portal target Y is never lower than 24 blocks above the overworld's min build
        // height.
        return Math.max(overworld.getMinBuildHeight() + 24,
                effectiveNetherLayerThresholdY(overworld) - TectonicLayersConfig.INSTANCE.netherPortalOffsetBelowThreshold.get());
    }

    private static int effectiveLowerBandSourceHeight(ServerLevel overworld) {
        ResourceKey<LevelStem> lowerStem = configuredBelowStemOrNull();
        if (lowerStem == null) {
            // With no lower stem configured, a height of 256 is assumed.
            return 256;
        }
        int fallback = lowerStem == LevelStem.END ? 256 : 256;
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
            LOGGER.warn("D1h parity mismatch (end start) for {}: legacy={} bandRef={}",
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
            LOGGER.warn("D1c parity mismatch (layer min) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.END.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int effectiveEndLayerMaxY(ServerLevel overworld) {
        // Derived via bandForStem lookup; the legacy value is only compared and logged.
        int legacy = stackedMaxYForStem(net.minecraft.world.level.dimension.LevelStem.END, overworld, 256);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.END);
        int viaBandRef = (band != null) ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-max|" + net.minecraft.world.level.dimension.LevelStem.END.location())) {
            LOGGER.warn("D1c parity mismatch (layer max) for {}: legacy={} bandRef={}",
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
            LOGGER.warn("D1c parity mismatch (layer min) for {}: legacy={} bandRef={}",
                    net.minecraft.world.level.dimension.LevelStem.NETHER.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int effectiveNetherLayerMaxY(ServerLevel overworld) {
        // Derived via bandForStem lookup; the legacy value is only compared and logged.
        int legacy = stackedMaxYForStem(net.minecraft.world.level.dimension.LevelStem.NETHER, overworld, 256);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.NETHER);
        int viaBandRef = (band != null) ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("layer-max|" + net.minecraft.world.level.dimension.LevelStem.NETHER.location())) {
            LOGGER.warn("D1c parity mismatch (layer max) for {}: legacy={} bandRef={}",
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
            LOGGER.warn("D1d parity mismatch (public min) for {}: legacy={} bandRef={}",
                    stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    public static int stackedBandMaxYForStem(ResourceKey<LevelStem> stem, ServerLevel overworld) {
        // Public max-Y accessor derived via bandForStem lookup.
        // The legacy fallback height is 256 for both End and Nether.
        int fallbackHeight = (stem == net.minecraft.world.level.dimension.LevelStem.END) ? 256 : 256;
        int legacy = stackedMaxYForStem(stem, overworld, fallbackHeight);
        BandRef band = bandForStem(stem);
        int viaBandRef = (band != null) ? band.maxYInclusive() : Integer.MIN_VALUE;
        if (legacy != viaBandRef && stem != null
                && BANDREF_PARITY_LOGGED.add("public-max|" + stem.location())) {
            LOGGER.warn("D1d parity mismatch (public max) for {}: legacy={} bandRef={}",
                    stem.location(), legacy, viaBandRef);
        }
        return viaBandRef;
    }

    /**
     * Returns the transition top Y when the Nether is the lower band, otherwise the Nether band's
     * inclusive max Y. Returns Integer.MIN_VALUE when there is no Nether layer.
     */
    public static int activeNetherVisualMaxY() {
        ServerLevel overworld = (currentServer != null) ? currentServer.getLevel(net.minecraft.world.level.Level.OVERWORLD) : null;
        // The Nether-layer check comes first, so without the layer no band lookup or logging
        // happens.
        if (!hasNetherLayer()) return Integer.MIN_VALUE;
        int legacy = isNetherLowerBand() ? effectiveNetherTransitionTopY(overworld) : effectiveNetherLayerMaxY(overworld);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.NETHER);
        // In the lower-band case, both values come from the same call, so only the upper-band
        // branch can differ.
        int viaBandRef = isNetherLowerBand()
                ? effectiveNetherTransitionTopY(overworld)
                : (band != null ? band.maxYInclusive() : Integer.MIN_VALUE);
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("visual-max|" + net.minecraft.world.level.dimension.LevelStem.NETHER.location())) {
            LOGGER.warn("D1g parity mismatch (visual max) for {}: legacy={} bandRef={}",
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
        if (!hasEndLayer()) return Integer.MAX_VALUE;
        int legacy = effectiveEndLayerMinY(overworld);
        BandRef band = bandForStem(net.minecraft.world.level.dimension.LevelStem.END);
        int viaBandRef = (band != null) ? band.minY() : Integer.MAX_VALUE;
        if (legacy != viaBandRef
                && BANDREF_PARITY_LOGGED.add("visual-min|" + net.minecraft.world.level.dimension.LevelStem.END.location())) {
            LOGGER.warn("D1e parity mismatch (visual min) for {}: legacy={} bandRef={}",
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
            LOGGER.warn("D1f parity mismatch (router) at y={}: legacy={} bandRef={}",
                    blockY, legacy, viaBandRef);
        }
        return viaBandRef;
    }

    private static StackedBand legacyStackedBandForBlockY(int blockY) {
        StackedLayout layout = activeStackedLayout();
        // The lower band is tested first, so it wins where the two ranges overlap. Both bounds are
        // inclusive.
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
        // Y outside both bands, or a band whose stem is neither Nether nor End, counts as
        // OVERWORLD.
        return StackedBand.OVERWORLD;
    }
}
