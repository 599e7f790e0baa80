/*
 * Writes a stack planner JSON and a common TOML by hand into the config folder, loads the mod once
 * for the class, then checks the values read and the files the load leaves behind.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading the mod into a game folder whose config files were edited by hand. */
class ConfigFilesTest {
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void load() throws Exception {
        Path config = Files.createDirectories(gameDir.resolve("config"));
        // The planner lists the Overworld above the Nether with no End and picks the Nether as the
        // spawn dimension.
        Files.writeString(config.resolve("tectoniclayers-stack-planner.json"),
                "{\"stackTopToBottom\": [\"minecraft:overworld\", \"minecraft:the_nether\"],"
                        + " \"spawnDimensionId\": \"minecraft:the_nether\"}");
        // 40 is kept as written, while 500 tasks per tick lies outside that setting's range.
        Files.writeString(config.resolve("tectoniclayers-common.toml"), """
                [general]
                \tboiling_water_damage_interval_ticks = 40
                \tmax_layer_tasks_per_server_tick = 500
                """);
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
    }

    @Test
    void editedValuesAreReadAndOutOfRangeOnesFallBackToTheDefault() throws Exception {
        assertEquals(40, TectonicLayersConfig.boilingWaterDamageIntervalTicks());
        // The out-of-range 500 reads back as the default 8, and the load also rewrites the file
        // with 8 in its place.
        assertEquals(8, TectonicLayersConfig.maxLayerTasksPerServerTick());
        assertTrue(Files.readString(gameDir.resolve("config/tectoniclayers-common.toml"))
                .contains("max_layer_tasks_per_server_tick = 8"));
    }

    @Test
    void theStackPlannerFileIsReadAtLoad() throws Exception {
        // With no End band above, the height file's top is the Overworld band's top.
        String tectonic = Files.readString(gameDir.resolve("config/tectonic.json"));
        // -592 is the Nether band's bottom, so the height file spans from the lowest band up to
        // the Overworld band's top.
        assertTrue(tectonic.contains("\"min_y\": -592") && tectonic.contains("\"max_y\": 320"), tectonic);
    }
}
