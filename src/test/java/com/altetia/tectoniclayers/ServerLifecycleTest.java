/*
 * Loads the mod, starts one server and checks what the server lifecycle sets up. The stacked
 * bounds are applied to the Overworld's dimension type and noise settings, each stem gets its band
 * range, and the real Nether and End biome sources are captured. It also checks the per-tick task
 * budget, the periodic marking of the layered world data, and that layered state is saved on stop
 * and read back on restart. Private static fields of TectonicLayersMod are read through
 * reflection, so renaming them breaks these tests. No order is declared, and the restart test
 * replaces the shared server.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server's life as the stand-in runs it: start, ticks, stop and a restart in the same folder. */
class ServerLifecycleTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;

    @BeforeAll
    static void start() {
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        server = Main.start(gameDir);
    }

    @Test
    void startingAppliesTheStackedBoundsAndCapturesTheBiomeSources() {
        ServerLevel overworld = server.overworld();
        // Height 1168 = 576 - (-592); the logical height matches it.
        assertEquals(-592, overworld.dimensionType().minY());
        assertEquals(1168, overworld.dimensionType().height());
        assertEquals(1168, overworld.dimensionType().logicalHeight());
        NoiseSettings noise = ((NoiseBasedChunkGenerator) overworld.getChunkSource().getGenerator())
                .generatorSettings().value().noiseSettings();
        assertEquals(-592, noise.minY());
        assertEquals(1168, noise.height());
        assertEquals(-592, overworld.getMinBuildHeight());
        // The build limits follow from min Y and height: -592 + 1168 = 576, exclusive.
        assertEquals(576, overworld.getMaxBuildHeight());

        // The bands touch with no gap: the Nether's exclusive top -336 is the Overworld's bottom,
        // and the Overworld's exclusive top 320 is the End's bottom.
        assertEquals(-336, TectonicLayersMod.bandForStem(LevelStem.OVERWORLD).minY());
        assertEquals(320, TectonicLayersMod.bandForStem(LevelStem.OVERWORLD).maxYExclusive());
        assertEquals(-592, TectonicLayersMod.bandForStem(LevelStem.NETHER).minY());
        assertEquals(-336, TectonicLayersMod.bandForStem(LevelStem.NETHER).maxYExclusive());
        assertEquals(320, TectonicLayersMod.bandForStem(LevelStem.END).minY());
        assertEquals(576, TectonicLayersMod.bandForStem(LevelStem.END).maxYExclusive());

        // assertSame requires the very instance the real Nether level uses, not an equal copy.
        assertSame(server.getLevel(Level.NETHER).getChunkSource().getGenerator().getBiomeSource(),
                TectonicLayersMod.getCachedRealNetherBiomeSource());
        assertSame(server.getLevel(Level.END).getChunkSource().getGenerator().getBiomeSource(),
                TectonicLayersMod.getCachedRealEndBiomeSource());
    }

    @Test
    @SuppressWarnings("unchecked")
    void ticksRunQueuedTasksWithinTheBudgetAndMarkTheWorldDataEveryTwoHundredTicks() throws Exception {
        Main.tick(server);
        Queue<Runnable> queue = (Queue<Runnable>) field("SERVER_TICK_QUEUE").get(null);
        AtomicInteger ran = new AtomicInteger();
        for (int i = 0; i < 20; i++) {
            // Twenty tasks are more than two ticks' budget at the default of 8, so each tick must
            // stop at the limit: 8 after the first tick, 16 after the second, 4 left.
            queue.add(ran::incrementAndGet);
        }
        Main.tick(server);
        assertEquals(TectonicLayersConfig.maxLayerTasksPerServerTick(), ran.get());
        Main.tick(server);
        assertEquals(2 * TectonicLayersConfig.maxLayerTasksPerServerTick(), ran.get());

        LayeredPersistentData data = (LayeredPersistentData) field("layeredPersistentData").get(null);
        // Clearing the flag first means any later dirty state must come from the periodic mark.
        data.setDirty(false);
        // This ticks until the count sits one short of a multiple of 200; none of these ticks may
        // mark the data, and the next tick, reaching the multiple, must.
        while (server.getTickCount() % 200 != 199) {
            Main.tick(server);
        }
        assertFalse(data.isDirty());
        Main.tick(server);
        assertTrue(data.isDirty());
    }

    @Test
    void stoppingSavesTheLayeredStateAndARestartReadsItBack() throws Exception {
        long edited = ChunkPos.asLong(3, -4);
        // The third array holds the edited deep chunks and the flag marks the End dragon as
        // bootstrapped, as the checks after the restart show.
        TectonicLayersMod.restoreLayeredPersistentState(new long[0], new long[0], new long[] {edited}, true);
        Main.stop(server);
        // Stopping must write the layered data file under world/data.
        assertTrue(Files.exists(gameDir.resolve("world/data/" + LayeredPersistentData.DATA_NAME + ".dat")));
        // Stop clears the in-memory state, so the values seen after the restart can only come from
        // the saved file.
        assertEquals(0, TectonicLayersMod.snapshotPlayerEditedDeepChunks().length);
        assertFalse(TectonicLayersMod.snapshotEndDragonBootstrapped());

        server = Main.start(gameDir);
        assertArrayEquals(new long[] {edited}, TectonicLayersMod.snapshotPlayerEditedDeepChunks());
        assertTrue(TectonicLayersMod.snapshotEndDragonBootstrapped());
    }

    private static Field field(String name) throws NoSuchFieldException {
        Field field = TectonicLayersMod.class.getDeclaredField(name);
        // setAccessible is needed because the fields read here are private.
        field.setAccessible(true);
        return field;
    }
}
