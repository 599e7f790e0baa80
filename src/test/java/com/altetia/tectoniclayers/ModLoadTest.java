/*
 * Loads the mod once for a dedicated server into a temporary game folder, with standard error
 * captured, and checks what that single load leaves behind: the log line, the common TOML config,
 * the default stack, the registered codecs and the tectonic.json height file. The folder,
 * container and log are static and set in @BeforeAll, so both tests read the same load. The second
 * test edits tectonic.json and calls loadConfigs on the same container to see when the file is
 * kept and when it is rewritten.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Loading the mod into an empty game folder, as the start does. */
class ModLoadTest {
    @TempDir
    static Path gameDir;
    static ModContainer container;
    static String log;

    @BeforeAll
    static void load() {
        // The real stream is kept so it can be put back once the load ends.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        // Autoflush on the buffer's PrintStream makes each println reach the buffer at once, so
        // the log is complete when it is read below.
        System.setErr(new PrintStream(captured, true));
        try {
            container = ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        } finally {
            // Restoring in finally keeps a failing load from leaving System.err pointed at the
            // buffer for every later test.
            System.setErr(err);
        }
        log = captured.toString();
    }

    @Test
    void loadingWritesTheConfigsRegistersTheCodecsAndLogs() throws Exception {
        assertTrue(log.contains("Tectonic Layers loaded"), log);
        String toml = Files.readString(gameDir.resolve("config/tectoniclayers-common.toml"));
        assertTrue(toml.contains("[general]"), toml);
        assertTrue(toml.contains("max_layer_tasks_per_server_tick = 8"), toml);
        assertTrue(toml.contains("#Range: 1 ~ 100"), toml);
        // No stack planner file: the default stack, End over Overworld over Nether.
        assertEquals("[minecraft:the_end, minecraft:overworld, minecraft:the_nether]",
                TectonicLayersMod.getActiveStackConfig().stackTopToBottom().toString());
        // A non-null lookup by name shows the load registered the density function type and the
        // chunk generator codec.
        assertNotNull(BuiltInRegistries.DENSITY_FUNCTION_TYPE.get(ResourceLocation.parse("tectoniclayers:y_conditional")));
        assertNotNull(BuiltInRegistries.CHUNK_GENERATOR.get(ResourceLocation.parse("tectoniclayers:layered")));
    }

    @Test
    void tectonicHeightFileIsKeptWhenItsBoundsMatchAndRewrittenWhenStale() throws Exception {
        Path tectonic = gameDir.resolve("config/tectonic.json");
        String written = Files.readString(tectonic);
        // -592 and 576 are the stacked world's bottom and exclusive top for the default End,
        // Overworld, Nether stack.
        assertTrue(written.contains("\"min_y\": -592") && written.contains("\"max_y\": 576"), written);
        // Written before the common config existed, it already held the stacked range.
        assertFalse(log.contains("stale bounds"), log);

        // The config loading again keeps a file whose bounds match, whatever else it holds.
        String edited = written.replace("\"mod_enabled\": true", "\"mod_enabled\": false");
        // Only mod_enabled changes here, so the bounds still match and the reload must leave the
        // file byte for byte as edited.
        Files.writeString(tectonic, edited);
        container.loadConfigs();
        assertEquals(edited, Files.readString(tectonic));

        // Setting min_y to -64 makes the bounds stale, so the reload writes the file again,
        // exactly as first written, mod_enabled true included.
        Files.writeString(tectonic, edited.replace("\"min_y\": -592", "\"min_y\": -64"));
        container.loadConfigs();
        assertEquals(written, Files.readString(tectonic));
    }
}
