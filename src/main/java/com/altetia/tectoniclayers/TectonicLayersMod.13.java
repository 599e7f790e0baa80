package com.altetia.tectoniclayers;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.altetia.tectoniclayers.stack.StackConfigStore;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.OptionalInt;
import java.util.stream.Collectors;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.LevelStem;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLPaths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("tectoniclayers");

    /**
     * The band is half-open: minY is inside and maxYExclusive is not. So a band 0..320 holds y 0
     * through 319.
     */
    public record BandRef(ResourceKey<LevelStem> stemKey, int minY, int maxYExclusive, int nativeMinY, int nativeHeight) {
        public int maxYInclusive() {
            return maxYExclusive - 1;
        }

        public boolean containsY(int y) {
            return y >= minY && y < maxYExclusive;
        }
    }

    /**
     * Scans a 13x9x13 box around center and picks the portal block closest by squared distance. On
     * ties the first found is kept, i.e. the lowest dx, then dy, then dz. Returns null if none is
     * found.
     */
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
     * Finds the extent of the portal that contains portalBlock within ±3 horizontally and ±4
     * vertically. It counts only blocks on the same axis and in the same plane, so a neighbouring
     * portal at right angles is ignored. A missing AXIS property defaults to X.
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

        // The anchor is the frame's minimum corner. The arrival is on the bottom row, centred
        // along the portal's width.
        BlockPos anchor = new BlockPos(minX, minY, minZ);
        BlockPos arrival;
        if (axis == Direction.Axis.X) {
            // Integer division truncates toward zero. Example: x 10..11 gives 10, while -11..-10
            // gives -10.
            arrival = new BlockPos((minX + maxX) / 2, minY, minZ);
        } else {
            arrival = new BlockPos(minX, minY, (minZ + maxZ) / 2);
        }
        return new PortalReference(anchor, arrival);
    }

    private static boolean isUsablePortalArrival(ServerLevel level, BlockPos pos) {
        if (!level.getWorldBorder().isWithinBounds(pos)) {
            return false;
        }
        // Both build-height ends are excluded. Portal blocks count as free space so an existing
        // portal can be reused.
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
        // The search window stays 2 blocks inside the band and inside the build height. Example:
        // band -64..319 inclusive with build height 320 gives highestY = min(317, 317) = 317 and
        // lowestY = max(-62, -62) = -62.
        int highestY = Math.min(level.getMaxBuildHeight() - 3, band.maxYInclusive() - 2);
        int lowestY = Math.max(level.getMinBuildHeight() + 2, band.minY() + 2);
        // An empty or single-row window returns null, as does an unknown stem.
        if (highestY <= lowestY) {
            return null;
        }
        // The search walks square rings outward, so radius 0 is just the origin column and 12
        // covers a 25x25 area. The first hit from the top down in the nearest ring wins.
        for (int radius = 0; radius <= 12; radius++) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    if (Math.max(Math.abs(dx), Math.abs(dz)) != radius) {
                        continue;
                    }
                    int x = origin.getX() + dx;
                    int z = origin.getZ() + dz;
                    // Loads the chunk so the block reads below see generated terrain.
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
        // The fallback is the band midpoint clamped into the window and is not checked for safety.
        // Example: band -64..319 gives (-64 + 319) / 2 = 127.
        int fallbackY = Mth.clamp((band.minY() + band.maxYInclusive()) / 2, lowestY, highestY);
        return new BlockPos(origin.getX(), fallbackY, origin.getZ());
    }

    private static boolean isNaturalPortalArrival(ServerLevel level, BlockPos feet, BandRef band) {
        // Feet must be at least 2 above the band floor and at least 2 below its top.
        if (feet.getY() <= band.minY() + 1 || feet.getY() >= band.maxYInclusive() - 1) {
            return false;
        }
        BlockPos ground = feet.below();
        BlockState groundState = level.getBlockState(ground);
        // Unlike isUsablePortalArrival, portal blocks do not count as free space here, and bedrock
        // is refused as ground.
        return groundState.blocksMotion()
                && !groundState.is(Blocks.BEDROCK)
                && level.getBlockState(feet).isAir()
                && level.getBlockState(feet.above()).isAir()
                && level.getFluidState(feet).isEmpty()
                && level.getFluidState(feet.above()).isEmpty();
    }

    /**
     * This is the same ring search as findSafeBandPortalTarget, but it returns null instead of a
     * fallback when nothing fits.
     */
    private static BlockPos findOverworldSurfaceTarget(ServerLevel overworld, BlockPos origin) {
        BandRef upperOverworld = bandForStem(LevelStem.OVERWORLD);
        if (upperOverworld == null) {
            return null;
        }
        int maxY = Math.min(overworld.getMaxBuildHeight() - 3, upperOverworld.maxYInclusive() - 2);
        int minY = Math.max(overworld.getMinBuildHeight() + 2, upperOverworld.minY() + 2);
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
                        if (isNaturalPortalArrival(overworld, feet, upperOverworld)) {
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

    /**
     * This checks one ring at one height only, and only that feet and head are air. It does not
     * check the ground. It returns null when y is outside [minY, maxY].
     */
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
        // The two config paths are read fresh from the config directory on each call.
        Path path = FMLPaths.CONFIGDIR.get().resolve("tectonic.json");
        EarlyHeightSettings settings = readEarlyHeightSettings();
        StackConfigStore.StackConfigData stackConfig = StackConfigStore.selectedForNextWorld();
        boolean shouldForceFromStack = shouldForceTectonicRewriteFromStack(stackConfig);
        try {
            Files.createDirectories(path.getParent());
            // The file is kept only when it exists, management is off, no stack rewrite is forced
            // and both bounds match. An unreadable or missing min_y or max_y counts as not
            // matching, so the file is then rewritten.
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
            // This replaces the whole file, not just global_terrain, so any other edits in it are
            // lost. An IOException is only logged and the old file (if any) stays.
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
        EarlyHeightSettings defaults = new EarlyHeightSettings(false, -336, 320);
        Path path = FMLPaths.CONFIGDIR.get().resolve("tectoniclayers-common.toml");
        // With no common file, the fixed defaults are returned and stack min/max overrides are not
        // applied.
        if (!Files.exists(path)) {
            return defaults;
        }
        try {
            // This is a line-based key=value reader, not a full TOML parser. Section headers and
            // comments are dropped because they lack '=' or start with '#'. The key is the text
            // before the first '='. Quotes are stripped, and a later duplicate key wins. A
            // trailing inline comment stays in the value, so "5 # x" fails to parse as an int and
            // falls back.
            Map<String, String> values = java.nio.file.Files.readAllLines(path).stream()
                    .map(String::trim)
                    .filter(line -> !line.isEmpty() && !line.startsWith("#") && line.contains("="))
                    .collect(Collectors.toMap(
                            line -> line.substring(0, line.indexOf('=')).trim(),
                            line -> line.substring(line.indexOf('=') + 1).trim().replace("\"", ""),
                            (left, right) -> right));
            // Boolean.parseBoolean gives false for anything except "true" in any case.
            boolean manage = Boolean.parseBoolean(values.getOrDefault("manage_tectonic_height_config",
                    Boolean.toString(defaults.manageTectonicHeightConfig())));
            TectonicLayersConfig.OverworldHeightPreset preset = parseEarlyPreset(values.get("overworld_height_preset"));
            int presetMin = preset == TectonicLayersConfig.OverworldHeightPreset.CUSTOM
                    ? parseEarlyInt(values.get("overworld_min_y"), -336)
                    : preset.minY();
            int presetMax = preset == TectonicLayersConfig.OverworldHeightPreset.CUSTOM
                    ? parseEarlyInt(values.get("overworld_max_y"), 320)
                    : preset.maxY();
            // Stack overrides beat both the preset and the CUSTOM values.
            if (stackConfig.overworldMinYOverride() != null) {
                presetMin = stackConfig.overworldMinYOverride();
            }
            if (stackConfig.overworldMaxYOverride() != null) {
                presetMax = stackConfig.overworldMaxYOverride();
            }
            // The layout is computed without a level. Any RuntimeException from it lands in the
            // catch below and yields the defaults.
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
            // The bounds handed on are the whole stacked layout's world range, not the overworld
            // preset range. The top is the layout's exclusive maximum.
            return new EarlyHeightSettings(
                    manage,
                    layout.worldMinY(),
                    layout.worldMaxYExclusive());
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("Could not read early Tectonic Layers height config; using defaults before Tectonic loads.", exception);
            return defaults;
        }
    }

    /**
     * A rewrite is forced when either overworld bound is overridden, or when the stack has no END
     * stem.
     */
    private static boolean shouldForceTectonicRewriteFromStack(StackConfigStore.StackConfigData stackConfig) {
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
            // valueOf is case-sensitive and needs the exact constant name. Anything else logs and
            // falls back to STANDARD.
            return TectonicLayersConfig.OverworldHeightPreset.valueOf(value);
        } catch (IllegalArgumentException exception) {
            LOGGER.warn("Unknown overworld_height_preset '{}' in early config; using STANDARD.", value);
            return TectonicLayersConfig.OverworldHeightPreset.STANDARD;
        }
    }

    private static int parseEarlyInt(String value, int fallback) {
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
            if (!root.has("global_terrain") || !root.get("global_terrain").isJsonObject()) {
                return OptionalInt.empty();
            }
            JsonObject terrain = root.getAsJsonObject("global_terrain");
            if (!terrain.has(key) || !terrain.get(key).isJsonPrimitive()) {
                return OptionalInt.empty();
            }
            // A non-numeric primitive throws here and is caught below, so the result is empty.
            return OptionalInt.of(terrain.get(key).getAsInt());
        } catch (RuntimeException | IOException exception) {
            LOGGER.warn("Could not read {} from existing tectonic.json; preserving file unchanged.", key, exception);
            return OptionalInt.empty();
        }
    }

    /**
     * The arguments go max first, then min, because max_y comes before min_y in the text. Swapping
     * them would swap the bounds. The text has no other % sign, so the two %d are the only
     * placeholders.
     */
    private static String defaultTectonicConfig(EarlyHeightSettings settings) {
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

    private record EarlyHeightSettings(boolean manageTectonicHeightConfig, int tectonicMinY, int tectonicMaxY) {
    }

    private record PortalReference(BlockPos anchor, BlockPos arrival) {
    }

    private record NetherSpawnEntry(EntityType<? extends Mob> type, int weight) {
    }

    private record SpawnChoice(EntityType<? extends Mob> type, int minCount, int maxCount) {
    }

    private enum StackedLocateTarget {
        NETHER_FORTRESS("minecraft:fortress", false),
        BASTION_REMNANT("minecraft:bastion_remnant", false),
        STRONGHOLD("minecraft:stronghold", false),
        /**
         * Only END_CITY is flagged as an End-layer target.
         */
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
