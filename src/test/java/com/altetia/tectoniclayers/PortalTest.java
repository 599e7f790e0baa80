/*
 * Checks how the mod handles EntityTravelToDimensionEvent for portals used inside the stacked
 * Overworld. When it cancels the event, the player stays in the Overworld level and is moved to
 * another band. The tests run in @Order on one shared world, so later tests rely on the portals,
 * blocks and PortalLinkStore links built earlier; one test checks that links survive a restart.
 * buildPortal lays out a frame as a player would, and travel returns whether the mod cancelled the
 * trip, with false meaning the host handles it.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityTravelToDimensionEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Nether and End portals used in the Overworld: the trips stay inside the stacked world. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PortalTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;

    /** The Overworld portal stands at x 0..3, y 63..67, z 0; its anchor and arrival are (1, 64, 0). */
    static final BlockPos OVERWORLD_PORTAL = new BlockPos(1, 64, 0);
    /** The Nether-band arrival first found from that portal: the top of a netherrack block at y -401. */
    static final BlockPos NETHER_ARRIVAL = new BlockPos(1, -400, 0);

    @BeforeAll
    static void start() {
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        server = Main.start(gameDir);
    }

    private static ServerPlayer player() {
        return server.getPlayerList().getPlayers().get(0);
    }

    private static boolean travel(Entity entity, ResourceKey<Level> to) {
        // isCanceled is true only when the mod took over the trip itself.
        return NeoForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(entity, to)).isCanceled();
    }

    /** A portal 4 wide and 5 tall along X, its lower-left corner at corner, as a player builds it. */
    private static void buildPortal(ServerLevel level, BlockPos corner) {
        for (int x = 0; x < 4; x++) {
            for (int y = 0; y < 5; y++) {
                // The outer ring of the 4 by 5 grid is obsidian, which leaves a 2 by 3 interior of
                // portal blocks facing along X.
                boolean frame = x == 0 || x == 3 || y == 0 || y == 4;
                BlockState state = frame ? Blocks.OBSIDIAN.defaultBlockState()
                        : Blocks.NETHER_PORTAL.defaultBlockState().setValue(NetherPortalBlock.AXIS, Direction.Axis.X);
                level.setBlock(corner.offset(x, y, 0), state, 3);
            }
        }
    }

    private static BlockPos enterOverworldPortal() {
        // (1.5, 64, 0.5) is inside the portal block at (1, 64, 0), the anchor.
        player().teleportTo(server.overworld(), 1.5, 64, 0.5, 0, 0);
        assertTrue(travel(player(), Level.NETHER));
        // The cancelled trip keeps the player in the Overworld level; only their position changes.
        assertSame(server.overworld(), player().level());
        return player().blockPosition();
    }

    @Test
    @Order(1)
    void netherPortalLeadsToTheOtherBandBuildsAndLinksAPortalAndReusesTheLink() {
        ServerLevel overworld = server.overworld();
        // Offsetting the anchor by (-1, -1) puts the corner at (0, 63, 0), so the interior covers
        // (1..2, 64..66, 0).
        buildPortal(overworld, OVERWORLD_PORTAL.offset(-1, -1, 0));
        // The netherrack at -401 gives the first search ground in the Nether band to land on.
        overworld.setBlock(NETHER_ARRIVAL.below(), Blocks.NETHERRACK.defaultBlockState(), 3);

        assertEquals(NETHER_ARRIVAL, enterOverworldPortal());
        assertTrue(overworld.getBlockState(NETHER_ARRIVAL).is(Blocks.NETHER_PORTAL));
        // Obsidian one block left of and below the arrival shows the built portal uses the same
        // corner layout as buildPortal.
        assertTrue(overworld.getBlockState(NETHER_ARRIVAL.offset(-1, -1, 0)).is(Blocks.OBSIDIAN));
        // The cooldown keeps the player from being sent straight back by the portal they arrive
        // in.
        assertTrue(player().isOnPortalCooldown());
        PortalLinkStore links = PortalLinkStore.get(server);
        assertEquals(NETHER_ARRIVAL, links.getLinkedTarget(OVERWORLD_PORTAL));
        // The link is stored in both directions, so either portal leads to the other.
        assertEquals(OVERWORLD_PORTAL, links.getLinkedTarget(NETHER_ARRIVAL));

        // A higher ledge now stands over the arrival; a new search would land on it, the link does not.
        overworld.setBlock(NETHER_ARRIVAL.above(20), Blocks.NETHERRACK.defaultBlockState(), 3);
        assertEquals(NETHER_ARRIVAL, enterOverworldPortal());
        // The way back through the new portal lands where the player stood.
        assertTrue(travel(player(), Level.NETHER));
        assertEquals(OVERWORLD_PORTAL, player().blockPosition());
    }

    @Test
    @Order(2)
    void theLinkIsKeptWithTheWorldAcrossARestart() {
        Main.stop(server);
        server = Main.start(gameDir);
        // The stand-in keeps no blocks across a restart: the two portals are put back as the world held them.
        ServerLevel overworld = server.overworld();
        buildPortal(overworld, OVERWORLD_PORTAL.offset(-1, -1, 0));
        // The obsidian under the arrival is the bottom of the portal frame built there in the
        // first test.
        overworld.setBlock(NETHER_ARRIVAL.below(), Blocks.OBSIDIAN.defaultBlockState(), 3);
        overworld.setBlock(NETHER_ARRIVAL.above(20), Blocks.NETHERRACK.defaultBlockState(), 3);
        // Landing at -400 rather than on the ledge shows the link was read back after the restart.
        assertEquals(NETHER_ARRIVAL, enterOverworldPortal());
    }

    @Test
    @Order(3)
    void aLinkWhoseArrivalIsBlockedFallsBackToANewSearch() {
        ServerLevel overworld = server.overworld();
        // Filling the linked arrival with netherrack blocks it, so the trip falls back to a new
        // search.
        overworld.setBlock(NETHER_ARRIVAL, Blocks.NETHERRACK.defaultBlockState(), 3);
        BlockPos ledge = NETHER_ARRIVAL.above(21);
        // The search lands on top of the ledge: the ledge block is at -380, so its top is -379,
        // which is NETHER_ARRIVAL.above(21).
        assertEquals(ledge, enterOverworldPortal());
        assertTrue(overworld.getBlockState(ledge).is(Blocks.NETHER_PORTAL));
        // The link is updated to the new arrival, replacing the blocked one.
        assertEquals(ledge, PortalLinkStore.get(server).getLinkedTarget(OVERWORLD_PORTAL));
    }

    @Test
    @Order(4)
    void anUnlinkedPortalInTheNetherBandLeadsUpToTheOverworldBand() {
        ServerLevel overworld = server.overworld();
        // Corner (50, -451, 0) puts the interior at (51..52, -450..-448, 0), inside the Nether
        // band.
        buildPortal(overworld, new BlockPos(50, -451, 0));
        // Stone at y 150 in the Overworld band is the ground the upward search should find; the
        // arrival is on its top at 151.
        overworld.setBlock(new BlockPos(51, 150, 0), Blocks.STONE.defaultBlockState(), 3);
        player().teleportTo(overworld, 51.5, -450, 0.5, 0, 0);
        assertTrue(travel(player(), Level.NETHER));
        assertEquals(new BlockPos(51, 151, 0), player().blockPosition());
        assertTrue(overworld.getBlockState(new BlockPos(51, 151, 0)).is(Blocks.NETHER_PORTAL));
    }

    @Test
    @Order(5)
    void endPortalLeadsToTheEndIslandPlatformAndBackToTheSurfaceNearSpawn() {
        ServerLevel overworld = server.overworld();
        player().teleportTo(overworld, 0.5, 64, 0.5, 0, 0);
        assertTrue(travel(player(), Level.END));
        // The arrival (100, 369, 0) is in the End band (320..575).
        assertEquals(new BlockPos(100, 369, 0), player().blockPosition());
        // (98, 368, -2) is two blocks off the arrival column on both x and z and one row below the
        // feet, so the obsidian platform spans at least 5 by 5 around the arrival.
        assertTrue(overworld.getBlockState(new BlockPos(98, 368, -2)).is(Blocks.OBSIDIAN));

        // From the End band the player goes to the highest free ground in the spawn column (above the portal frame).
        overworld.setBlock(new BlockPos(0, 90, 0), Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        assertTrue(travel(player(), Level.END));
        assertEquals(new BlockPos(0, 91, 0), player().blockPosition());
        assertSame(overworld, player().level());
    }

    @Test
    @Order(6)
    void aPlayerWhoReachesTheRealEndIsBroughtBackToTheEndBand() {
        ServerLevel realEnd = server.getLevel(Level.END);
        // A teleport into the real End is redirected straight back into the Overworld level at (0,
        // 392, 0), inside the End band.
        player().teleportTo(realEnd, 0.5, 64, 0.5, 0, 0);
        assertSame(server.overworld(), player().level());
        assertEquals(new BlockPos(0, 392, 0), player().blockPosition());
    }

    @Test
    @Order(7)
    void otherEntitiesAndTripsFromOtherLevelsAreLeftToTheHost() {
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(server.overworld());
        dragon.moveTo(1.5, 64, 0.5);
        // Only players are redirected: a dragon entering the portal is left to the host.
        assertFalse(travel(dragon, Level.NETHER));
        player().teleportTo(server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0);
        // Trips that start in the real Nether are not cancelled, whatever their target.
        assertFalse(travel(player(), Level.OVERWORLD));
        assertFalse(travel(player(), Level.END));
    }
}
