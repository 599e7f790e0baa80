/*
 * Runs a started server through scenarios fixed in order by @Order that share one player and one
 * world, so each test relies on the positions, blocks and health the earlier ones left. Before the
 * mod loads, a stack planner file names the Nether band as the spawn band. The tests then check
 * first-join placement into that band, tracking of dragons in the Overworld level, boiling-water
 * damage in the Nether band, and the marking of chunks that players edit deep down. Those marks
 * must survive a stop and a restart in the same folder.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Player and world jobs: first-join spawn band, deep edits, dragon tracking and boiling water. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PlayerJobsTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;

    /** The stack planner file chooses the Nether band as the spawn band before the mod loads. */
    @BeforeAll
    static void start() throws Exception {
        // The planner file is written before ModLoader.load so the mod reads the Nether spawn band
        // when it loads.
        Files.createDirectories(gameDir.resolve("config"));
        Files.writeString(gameDir.resolve("config/tectoniclayers-stack-planner.json"),
                "{\"stackTopToBottom\": [\"minecraft:the_end\", \"minecraft:overworld\", \"minecraft:the_nether\"],"
                        + " \"spawnDimensionId\": \"minecraft:the_nether\"}");
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        server = Main.start(gameDir);
    }

    private static ServerPlayer player() {
        // Assumes the started server already has a player; every test acts on the first one in the
        // list.
        return server.getPlayerList().getPlayers().get(0);
    }

    @Test
    @Order(1)
    void firstJoinMovesThePlayerOnceToThePlannerSpawnBand() {
        ServerLevel overworld = server.overworld();
        // Netherrack at y -401 gives a floor inside the Nether band, which is -592..-337 for the
        // default stack, so the first-join move lands on its top at -400.
        overworld.setBlock(new BlockPos(0, -401, 0), Blocks.NETHERRACK.defaultBlockState(), 3);
        Main.tick(server);
        // -400.0 is the top face of the block at -401, and x 0.5 is the centre of column 0.
        assertEquals(-400.0, player().getY());
        assertEquals(0.5, player().getX());

        // Back from the real Nether the player joins the Overworld again, and is left where they stand.
        player().teleportTo(server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0);
        player().teleportTo(overworld, 0.5, 64, 0.5, 0, 0);
        Main.tick(server);
        assertEquals(64.0, player().getY());
    }

    @Test
    @Order(2)
    void dragonsJoiningOrLeavingTheOverworldAreTracked() {
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(server.overworld());
        // y 400 lies in the End band (320..575) of the Overworld level.
        dragon.moveTo(0, 400, 0);
        server.overworld().addFreshEntity(dragon);
        assertTrue(TectonicLayersMod.getActiveDragons().contains(dragon));
        // Removing the dragon must drop it from the tracked set as well, or the set would keep
        // dead dragons.
        server.overworld().removeEntity(dragon);
        assertFalse(TectonicLayersMod.getActiveDragons().contains(dragon));

        // This dragon is added to the real End level, not the Overworld, so it must stay
        // untracked.
        EnderDragon realEndDragon = EntityType.ENDER_DRAGON.create(server.getLevel(Level.END));
        server.getLevel(Level.END).addFreshEntity(realEndDragon);
        assertFalse(TectonicLayersMod.getActiveDragons().contains(realEndDragon));
    }

    @Test
    @Order(3)
    void waterInTheNetherBandHurtsAtTheConfiguredInterval() {
        ServerLevel overworld = server.overworld();
        // Interval and amount are read from the config, so the expected damage follows any change
        // to those settings.
        int interval = TectonicLayersConfig.boilingWaterDamageIntervalTicks();
        float amount = TectonicLayersConfig.boilingWaterDamageAmount();
        player().teleportTo(overworld, 0.5, -400, 0.5, 0, 0);
        // The water sits in the block the player stands in at y -400, inside the Nether band.
        overworld.setBlock(new BlockPos(0, -400, 0), Blocks.WATER.defaultBlockState(), 3);
        float before = player().getHealth();
        // 2 * interval ticks allow two damage hits, so health must fall by 2 * amount; the 1e-4
        // delta absorbs float rounding.
        for (int i = 0; i < 2 * interval; i++) {
            Main.tick(server);
        }
        assertEquals(before - 2 * amount, player().getHealth(), 1e-4);
    }

    @Test
    @Order(4)
    void noDamageOutOfWaterOrInOverworldBandWater() {
        ServerLevel overworld = server.overworld();
        int interval = TectonicLayersConfig.boilingWaterDamageIntervalTicks();
        // At (5.5, -400, 5.5) the player stands outside the water left at (0, -400, 0) by the
        // previous test, so this first stretch tests the dry case.
        player().teleportTo(overworld, 5.5, -400, 5.5, 0, 0);
        // Water at y 10 lies in the Overworld band (-336..319), where it must not hurt.
        overworld.setBlock(new BlockPos(0, 10, 0), Blocks.WATER.defaultBlockState(), 3);
        float before = player().getHealth();
        for (int i = 0; i < interval; i++) {
            Main.tick(server);
        }
        player().teleportTo(overworld, 0.5, 10, 0.5, 0, 0);
        for (int i = 0; i < interval; i++) {
            Main.tick(server);
        }
        // Exact equality: neither stretch of interval ticks may change health.
        assertEquals(before, player().getHealth());
    }

    @Test
    @Order(5)
    void breakingOrPlacingDeepInTheOverworldMarksTheChunkAndARestartReadsItBack() {
        ServerLevel overworld = server.overworld();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // Block (40, -330, 56) is in chunk (40 >> 4, 56 >> 4) = (2, 3).
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(overworld, new BlockPos(40, -330, 56), stone, player()));
        // Block (-20, -321, 8) is in chunk (-20 >> 4, 8 >> 4) = (-2, 0); y -321 still counts as
        // deep, while -320 in the next test does not.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(overworld, new BlockPos(-20, -321, 8), stone, stone, player()));
        long broken = ChunkPos.asLong(2, 3);
        long placed = ChunkPos.asLong(-2, 0);

        // A stop and a fresh start in the same folder prove the marks were saved and read back,
        // not just held in memory.
        Main.stop(server);
        server = Main.start(gameDir);
        long[] edited = TectonicLayersMod.snapshotPlayerEditedDeepChunks();
        // Both arrays are sorted because the snapshot's order is not part of what is checked, only
        // its contents.
        Arrays.sort(edited);
        long[] expected = {broken, placed};
        Arrays.sort(expected);
        assertArrayEquals(expected, edited);
    }

    @Test
    @Order(6)
    void shallowEditsOtherPlacersAndOtherLevelsLeaveChunksUnmarked() {
        ServerLevel overworld = server.overworld();
        BlockState stone = Blocks.STONE.defaultBlockState();
        // Only the count is compared, so any new mark from the three events below fails the test.
        int before = TectonicLayersMod.snapshotPlayerEditedDeepChunks().length;
        // y -320 is one row too shallow to be marked.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(overworld, new BlockPos(100, -320, 100), stone, player()));
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(overworld);
        // The placer is a dragon, not a player, so the placement is not counted.
        NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(overworld, new BlockPos(200, -330, 200), stone, stone, dragon));
        // An edit in the real Nether level is outside the stacked Overworld and is ignored.
        NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent(server.getLevel(Level.NETHER), new BlockPos(300, 10, 300), stone, player()));
        assertEquals(before, TectonicLayersMod.snapshotPlayerEditedDeepChunks().length);
    }
}
