/*
 * Lets the server tick and checks what the mod's periodic jobs do in the stacked bands: the dragon
 * bootstrap on 40-tick boundaries once a player is near the End band, and monster spawns every 60
 * ticks around a player in the End or Nether band. The five tests run in order on one server and
 * player. The dragon spawned in test 1 is the live one test 2 finds, and the Nether mobs left by
 * test 4 are test 5's baseline.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** What the server tick does for the stacked bands: the End dragon's bootstrap and the End and Nether band mobs. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EndAndSpawningTest {
    /**
     * These boxes match the End band (320..575) and the Nether band (-592..-337), reaching 256
     * blocks out each way from the origin.
     */
    private static final AABB END_BAND = new AABB(-256, 320, -256, 256, 575, 256);
    private static final AABB NETHER_BAND = new AABB(-256, -592, -256, 256, -337, 256);

    @TempDir
    static Path gameDir;
    static MinecraftServer server;
    static ServerLevel overworld;
    static ServerPlayer player;

    @BeforeAll
    static void start() {
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        server = Main.start(gameDir);
        overworld = server.overworld();
        player = server.getPlayerList().getPlayers().get(0);
    }

    private static void standAt(double y) {
        player.teleportTo(overworld, 0.5, y, 0.5, 0, 0);
    }

    private static void tick(int times) {
        for (int i = 0; i < times; i++) {
            Main.tick(server);
        }
    }

    /** Ticks until the next tick is one on which a job due every interval ticks runs. */
    private static void tickToJustBefore(int interval) {
        // Stops once game time modulo the interval equals interval - 1, for example 79 for 40, so
        // the next tick reaches a multiple of the interval and the job runs on it.
        while (overworld.getGameTime() % interval != interval - 1) {
            Main.tick(server);
        }
    }

    private static List<EnderDragon> liveDragons() {
        return overworld.getEntitiesOfClass(EnderDragon.class, new AABB(-256, 288, -256, 256, 640, 256),
                EnderDragon::isAlive);
    }

    /**
     * Counts monster-category mobs only and leaves out the dragon, so its presence does not skew
     * the spawn counts.
     */
    private static List<Mob> monstersIn(AABB band) {
        return overworld.getEntitiesOfClass(Mob.class, band,
                mob -> mob.getType().getCategory() == MobCategory.MONSTER && !(mob instanceof EnderDragon));
    }

    /**
     * Flag 2 sends the change to clients without neighbour updates, and radius 76 gives a 153 by
     * 153 floor.
     */
    private static void floor(Block block, int y, int radius) {
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                overworld.setBlock(new BlockPos(x, y, z), block.defaultBlockState(), 2);
            }
        }
    }

    @Test
    @Order(1)
    void theTickBootstrapsTheStackedDragonOnceAPlayerIsNearTheEndBand() {
        // Before the player goes near the End band, 40 ticks spawn no dragon.
        tick(40);
        assertTrue(liveDragons().isEmpty());

        // 272 is 48 blocks below the End band's 320, and the dragon appears only on the tick that
        // completes the 40-tick interval, at y 416.
        standAt(272);
        tickToJustBefore(40);
        assertTrue(liveDragons().isEmpty());
        tick(1);
        assertEquals(1, liveDragons().size());
        assertEquals(416, liveDragons().get(0).getBlockY());
        assertTrue(TectonicLayersMod.snapshotEndDragonBootstrapped());
    }

    @Test
    @Order(2)
    void aLiveDragonOrAStandingExitPortalOnlyMarksTheFightAsBootstrapped() {
        // Resetting the stored state with the flag false makes the bootstrap run again, and with
        // test 1's dragon alive it only sets the flag without adding a second dragon.
        TectonicLayersMod.restoreLayeredPersistentState(new long[0], new long[0], new long[0], false);
        tick(40);
        assertEquals(1, liveDragons().size());
        assertTrue(TectonicLayersMod.snapshotEndDragonBootstrapped());

        liveDragons().forEach(dragon -> dragon.hurt(dragon.damageSources().generic(), dragon.getMaxHealth()));
        // After the dragon dies, one end portal block at y 384 is enough for the next bootstrap to
        // set the flag without spawning a dragon.
        overworld.setBlock(new BlockPos(2, 384, -2), Blocks.END_PORTAL.defaultBlockState(), 2);
        TectonicLayersMod.restoreLayeredPersistentState(new long[0], new long[0], new long[0], false);
        tick(40);
        assertTrue(liveDragons().isEmpty());
        assertTrue(TectonicLayersMod.snapshotEndDragonBootstrapped());
    }

    @Test
    @Order(3)
    void endMobsSpawnAroundAPlayerInTheEndBandEverySixtyTicks() {
        // End stone at 400 under a player at 401 gives the spawner ground, and each new mob must
        // stand at 401 between 23 and 74 blocks from the player.
        floor(Blocks.END_STONE, 400, 76);
        standAt(401);
        tickToJustBefore(60);
        int before = monstersIn(END_BAND).size();

        tick(1);
        List<Mob> spawned = monstersIn(END_BAND);
        assertTrue(spawned.size() > before);
        for (Mob mob : spawned.subList(before, spawned.size())) {
            // Measuring to the player's x and z at the mob's own height leaves only the horizontal
            // gap.
            double distance = Math.sqrt(mob.distanceToSqr(player.getX(), mob.getY(), player.getZ()));
            assertTrue(distance >= 23 && distance <= 74, mob + " at " + distance);
            assertEquals(401, mob.getBlockY());
        }

        // The remaining 59 ticks of the interval add no mobs.
        tick(59);
        assertEquals(spawned.size(), monstersIn(END_BAND).size());
    }

    @Test
    @Order(4)
    void netherMobsSpawnAroundAPlayerInTheNetherBandEverySixtyTicks() {
        // A netherrack floor of radius 100 at -501 lies under a player at -500, and the band holds
        // no monsters before the spawn tick.
        floor(Blocks.NETHERRACK, -501, 100);
        standAt(-500);
        tickToJustBefore(60);
        assertTrue(monstersIn(NETHER_BAND).isEmpty());

        tick(1);
        List<Mob> spawned = monstersIn(NETHER_BAND);
        assertFalse(spawned.isEmpty());

        tick(59);
        assertEquals(spawned.size(), monstersIn(NETHER_BAND).size());
    }

    @Test
    @Order(5)
    void noNetherMobsSpawnWithReplaceHostileSpawnsOff() {
        // With hostile replacement off, 60 ticks, which include one spawn tick, add no monsters
        // beyond those the previous test left.
        int before = monstersIn(NETHER_BAND).size();
        TectonicLayersConfig.INSTANCE.netherDepthReplaceHostileSpawns.set(false);
        try {
            tick(60);
        } finally {
            TectonicLayersConfig.INSTANCE.netherDepthReplaceHostileSpawns.set(true);
        }
        assertEquals(before, monstersIn(NETHER_BAND).size());
    }
}
