/*
 * Declares the NeoForge config spec for the stacked-layer features and offers static getters over
 * it. The static block builds the spec and its single instance together, and the constructor
 * defines each key under a "general" section. The height getters combine config with
 * StackConfigStore's selection for the next world: a per-selection override wins over the preset,
 * and the top grows by a fixed reserve when that selection contains the End. The other getters
 * each read one config value through the shared INSTANCE.
 */
package com.altetia.tectoniclayers;

import com.altetia.tectoniclayers.stack.StackConfigStore;

import net.minecraft.world.level.dimension.LevelStem;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public final class TectonicLayersConfig {
    public static final boolean DEFAULT_MANAGE_TECTONIC_HEIGHT_CONFIG = false;
    /**
     * The default span from -336 to 320 is 656 blocks tall, and the STANDARD height preset reuses
     * these two values.
     */
    public static final int DEFAULT_OVERWORLD_MIN_Y = -336;
    public static final int DEFAULT_OVERWORLD_MAX_Y = 320;
    /**
     * Blocks added above overworldMaxY by tectonicMaxY when the selected stack contains the End
     * stem.
     */
    public static final int DEFAULT_END_RESERVED_HEIGHT = 256;

    public static final ModConfigSpec SPEC;
    public static final TectonicLayersConfig INSTANCE;

    static {
        // configure calls the constructor with the builder and builds the spec after it returns,
        // so every define runs before SPEC exists.
        Pair<TectonicLayersConfig, ModConfigSpec> pair = new ModConfigSpec.Builder().configure(TectonicLayersConfig::new);
        INSTANCE = pair.getLeft();
        SPEC = pair.getRight();
    }

    /**
     * Each field is a handle into the spec; its get() yields the current value, so these can
     * change after a config reload.
     */
    public final ModConfigSpec.EnumValue<Preset> preset;
    public final ModConfigSpec.BooleanValue boilingWaterDamage;
    public final ModConfigSpec.IntValue boilingWaterDamageIntervalTicks;
    public final ModConfigSpec.DoubleValue boilingWaterDamageAmount;
    public final ModConfigSpec.BooleanValue netherDepthBedsExplode;
    public final ModConfigSpec.BooleanValue netherDepthWaterEvaporates;
    public final ModConfigSpec.BooleanValue netherDepthReplaceHostileSpawns;
    public final ModConfigSpec.BooleanValue netherDepthImportNetherTerrain;
    public final ModConfigSpec.BooleanValue manageTectonicHeightConfig;
    public final ModConfigSpec.EnumValue<OverworldHeightPreset> overworldHeightPreset;
    public final ModConfigSpec.IntValue overworldMinY;
    public final ModConfigSpec.IntValue overworldMaxY;
    public final ModConfigSpec.IntValue netherDepthThresholdY;
    public final ModConfigSpec.IntValue netherBoilingTransitionBand;
    public final ModConfigSpec.IntValue netherTerrainTransitionBand;
    public final ModConfigSpec.IntValue netherPortalOffsetBelowThreshold;
    public final ModConfigSpec.IntValue endVisualTransitionBand;
    public final ModConfigSpec.IntValue maxLayerTasksPerServerTick;
    public final ModConfigSpec.IntValue maxNetherSyncLoadsPerTick;
    public final ModConfigSpec.BooleanValue useFeaturesStatusForSource;
    public final ModConfigSpec.ConfigValue<String> stackedDimensionBelow;
    public final ModConfigSpec.ConfigValue<String> stackedDimensionAbove;

    /**
     * Only the static block calls this, and every define must sit between push and pop so the keys
     * land under "general".
     */
    private TectonicLayersConfig(ModConfigSpec.Builder builder) {
        builder.comment("Tectonic Layers incremental rebuild. Step 1 only prepares Tectonic's own height config.")
                .push("general");

        this.preset = builder.comment("STANDARD keeps normal Tectonic Overworld generation tall enough for the stacked Nether layer.")
                .defineEnum("preset", Preset.STANDARD);
        this.boilingWaterDamage = builder.comment("Makes water hurt players below the Nether-depth threshold without changing terrain generation.")
                .define("boiling_water_damage", true);
        this.boilingWaterDamageIntervalTicks = builder.comment("How often boiling water deals damage below the Nether-depth threshold.")
                .defineInRange("boiling_water_damage_interval_ticks", 20, 1, 200);
        this.boilingWaterDamageAmount = builder.comment("Damage dealt by boiling water each interval. 2.0 equals one heart.")
                .defineInRange("boiling_water_damage_amount", 1.0, 0.0, 20.0);
        this.netherDepthBedsExplode = builder.comment("Makes beds explode below the Nether-depth threshold, matching Nether behavior.")
                .define("nether_depth_beds_explode", true);
        this.netherDepthWaterEvaporates = builder.comment("Makes water bucket placement evaporate below the Nether-depth threshold, matching Nether behavior.")
                .define("nether_depth_water_evaporates", true);
        this.netherDepthReplaceHostileSpawns = builder.comment("Replaces a portion of deep Overworld hostile spawns with Nether-style mobs.")
                .define("nether_depth_replace_hostile_spawns", true);
        this.netherDepthImportNetherTerrain = builder.comment("Imports real Nether terrain blocks into the deep Overworld layer by sampling the Nether dimension at the same X/Z.")
                .define("nether_depth_import_nether_terrain", false);
        this.manageTectonicHeightConfig = builder.comment("When true, Tectonic Layers writes Tectonic's Overworld min_y/max_y from the selected preset before world creation. When false, existing tectonic.json is preserved.")
                .define("manage_tectonic_height_config", DEFAULT_MANAGE_TECTONIC_HEIGHT_CONFIG);
        this.overworldHeightPreset = builder.comment("Preset for the Overworld/Tectonic vertical span. CUSTOM uses overworld_min_y and overworld_max_y.")
                .defineEnum("overworld_height_preset", OverworldHeightPreset.STANDARD);
        // Ranges keep a custom min at or below -16 and a custom max at 128 or more, so min stays
        // below max whatever the user enters.
        this.overworldMinY = builder.comment("Custom Overworld min Y used when overworld_height_preset is CUSTOM.")
                .defineInRange("overworld_min_y", DEFAULT_OVERWORLD_MIN_Y, -2048, -16);
        this.overworldMaxY = builder.comment("Custom Overworld max Y used when overworld_height_preset is CUSTOM.")
                .defineInRange("overworld_max_y", DEFAULT_OVERWORLD_MAX_Y, 128, 2048);
        this.netherDepthThresholdY = builder.comment("Manual Y level where the deep Nether-like layer starts in the Overworld. Leave at -80 to auto-fit from the world's real minY and Nether source height.")
                .defineInRange("nether_depth_threshold_y", -80, -2048, 2048);
        this.netherBoilingTransitionBand = builder.comment("Blocks above Nether-depth threshold where water only boils (particles) before full evaporation below threshold.")
                .defineInRange("nether_boiling_transition_band", 48, 0, 256);
        this.netherTerrainTransitionBand = builder.comment("Blocks used to blend the imported Nether ceiling into the Overworld caves. Lower values make a shorter, sharper transition.")
                .defineInRange("nether_terrain_transition_band", 20, 8, 96);
        // With the default threshold of -80, this offset of 128 gives a raw portal target of -208
        // before netherPortalTargetY applies its floor bound.
        this.netherPortalOffsetBelowThreshold = builder.comment("How far below Nether-depth threshold vertical portal targets should prefer to land; defaults near the middle of the single Nether source layer.")
                .defineInRange("nether_portal_offset_below_threshold", 128, 16, 256);
        this.endVisualTransitionBand = builder.comment("Blocks used to fade from Overworld visuals into the stacked End layer before client dimension effects/shaders switch fully to End.")
                .defineInRange("end_visual_transition_band", 64, 0, 256);
        this.maxLayerTasksPerServerTick = builder.comment("Maximum number of deep chunks processed per server tick. Lower this if the server lags during world generation.")
                .defineInRange("max_layer_tasks_per_server_tick", 8, 1, 100);
        this.maxNetherSyncLoadsPerTick = builder.comment("Maximum number of synchronous chunk loads allowed per tick when importing terrain.")
                .defineInRange("max_nether_sync_loads_per_tick", 4, 1, 20);
        this.useFeaturesStatusForSource = builder.comment("Experimental: generate source Nether/End chunks only to FEATURES instead of FULL when importing terrain. Falls back to FULL for Nether chunks that need block entity data.")
                .define("use_features_status_for_source", true);
        // Both dimension names go back to callers as raw strings; this class does no parsing or
        // checking.
        this.stackedDimensionBelow = builder.comment("The registry name of the dimension to stack BELOW the Overworld (at the bottom of the world).")
                .define("stacked_dimension_below", "minecraft:the_nether");
        this.stackedDimensionAbove = builder.comment("The registry name of the dimension to stack ABOVE the Overworld (at the top of the world).")
                .define("stacked_dimension_above", "minecraft:the_end");

        builder.pop();
    }

    public enum Preset {
        STANDARD
    }

    /**
     * The fixed spans are VANILLA at 384 blocks and TALL at 1024. The configured getters below
     * test for CUSTOM before calling minY or maxY, so CUSTOM's zeros are never used there.
     */
    public enum OverworldHeightPreset {
        VANILLA(-64, 320),
        STANDARD(DEFAULT_OVERWORLD_MIN_Y, DEFAULT_OVERWORLD_MAX_Y),
        TALL(-512, 512),
        MEGA(-768, 768),
        CUSTOM(0, 0);

        private final int minY;
        private final int maxY;

        OverworldHeightPreset(int minY, int maxY) {
            this.minY = minY;
            this.maxY = maxY;
        }

        public int minY() {
            return this.minY;
        }

        public int maxY() {
            return this.maxY;
        }
    }

    /**
     * An override from the selection for the next world wins, and null falls back to the config.
     * Example: no override with preset STANDARD gives -336.
     */
    public static int tectonicMinY() {
        var selected = StackConfigStore.selectedForNextWorld();
        Integer override = selected.overworldMinYOverride();
        return override != null ? override : configuredOverworldMinY();
    }

    /**
     * The world top is overworldMaxY plus 256 when the selection contains the End stem. Example:
     * STANDARD with the End gives 320 + 256 = 576, and 320 without it.
     */
    public static int tectonicMaxY() {
        int base = overworldMaxY();
        var selected = StackConfigStore.selectedForNextWorld();
        return base + (StackConfigStore.containsStem(selected, LevelStem.END)
                ? DEFAULT_END_RESERVED_HEIGHT
                : 0);
    }

    /**
     * This is the Overworld top before any End reserve, with the same override-then-config rule as
     * tectonicMinY.
     */
    public static int overworldMaxY() {
        var selected = StackConfigStore.selectedForNextWorld();
        Integer override = selected.overworldMaxYOverride();
        return override != null ? override : configuredOverworldMaxY();
    }

    /**
     * The target is the threshold minus the offset, but never less than 24 above the world floor.
     * Example: threshold -80 and offset 128 give -208; with floor -336 the bound is -312, so -208
     * wins; with floor -64 the bound -40 wins.
     */
    public static int netherPortalTargetY() {
        return Math.max(tectonicMinY() + 24,
                netherLayerThresholdY() - INSTANCE.netherPortalOffsetBelowThreshold.get());
    }

    /**
     * Returns the configured threshold value directly.
     */
    public static int netherLayerThresholdY() {
        return INSTANCE.netherDepthThresholdY.get();
    }

    /**
     * The Nether floor is the world floor itself, so it follows any override from
     * StackConfigStore.
     */
    public static int netherNativeFloorY() {
        return tectonicMinY();
    }

    public static int netherBoilingTransitionBand() {
        return INSTANCE.netherBoilingTransitionBand.get();
    }

    public static int netherTerrainTransitionBand() {
        return INSTANCE.netherTerrainTransitionBand.get();
    }

    public static int endVisualTransitionBand() {
        return INSTANCE.endVisualTransitionBand.get();
    }

    /**
     * The range of 1..100 means at least one deep-chunk task may run each tick.
     */
    public static int maxLayerTasksPerServerTick() {
        return INSTANCE.maxLayerTasksPerServerTick.get();
    }

    /**
     * The range of 1..20 means at least one synchronous load is allowed each tick.
     */
    public static int maxNetherSyncLoadsPerTick() {
        return INSTANCE.maxNetherSyncLoadsPerTick.get();
    }

    public static boolean useFeaturesStatusForSource() {
        return INSTANCE.useFeaturesStatusForSource.get();
    }

    public static String stackedDimensionBelow() {
        return INSTANCE.stackedDimensionBelow.get();
    }

    public static String stackedDimensionAbove() {
        return INSTANCE.stackedDimensionAbove.get();
    }

    public static int boilingWaterDamageIntervalTicks() {
        return INSTANCE.boilingWaterDamageIntervalTicks.get();
    }

    public static boolean boilingWaterDamageEnabled() {
        return INSTANCE.boilingWaterDamage.get();
    }

    /**
     * The config keeps a double in 0.0..20.0, and this narrows it to float, the type Minecraft
     * damage amounts take.
     */
    public static float boilingWaterDamageAmount() {
        return (float) INSTANCE.boilingWaterDamageAmount.get().doubleValue();
    }

    public static boolean netherDepthBedsExplode() {
        return INSTANCE.netherDepthBedsExplode.get();
    }

    public static boolean netherDepthWaterEvaporates() {
        return INSTANCE.netherDepthWaterEvaporates.get();
    }

    public static boolean netherDepthReplaceHostileSpawns() {
        return INSTANCE.netherDepthReplaceHostileSpawns.get();
    }

    public static boolean netherDepthImportNetherTerrain() {
        return INSTANCE.netherDepthImportNetherTerrain.get();
    }

    public static boolean manageTectonicHeightConfig() {
        return INSTANCE.manageTectonicHeightConfig.get();
    }

    /**
     * CUSTOM reads overworld_min_y, and any other preset returns its own fixed minY and ignores
     * that key. Example: TALL gives -512.
     */
    public static int configuredOverworldMinY() {
        OverworldHeightPreset selected = INSTANCE.overworldHeightPreset.get();
        return selected == OverworldHeightPreset.CUSTOM ? INSTANCE.overworldMinY.get() : selected.minY();
    }

    /**
     * Same choice as configuredOverworldMinY, applied to the top. Example: MEGA gives 768, and
     * CUSTOM gives overworld_max_y.
     */
    public static int configuredOverworldMaxY() {
        OverworldHeightPreset selected = INSTANCE.overworldHeightPreset.get();
        return selected == OverworldHeightPreset.CUSTOM ? INSTANCE.overworldMaxY.get() : selected.maxY();
    }
}
