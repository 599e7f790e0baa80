/*
 * Drives the mod's event handlers directly. Each test posts the NeoForge event for a player action
 * on one shared dedicated server, then checks the event's cancel state, the nearby blocks and the
 * player's items and spawn. The twelve tests run in a fixed order and build on each other: test
 * 2's kill leaves the exit portal test 3 uses, test 3's dragon is the one test 4 needs, and test
 * 5's charged anchor is reused in tests 6 and 9. Two config flags are switched off inside try
 * blocks and restored in finally.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.RespawnAnchorBlock;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.AABB;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dragon's death in the End band, the Nether band's anchor, bed and water rules, the Eye of Ender
 * and the End crystal, each started by the event the host posts for what the player does.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DragonAndBandRulesTest {
    @TempDir
    static Path gameDir;
    /**
     * The server, its Overworld level that holds every band the tests use, and the first connected
     * player are shared by all tests.
     */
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

    /**
     * Returns the event the bus hands back, so a test can read its cancel state and result after
     * every listener has run.
     */
    private static <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    private static void standAt(double y) {
        player.teleportTo(overworld, 0.5, y, 0.5, 0, 0);
    }

    /**
     * The test posts the death event itself right after the fatal hurt, so the mod's death handler
     * runs for a dragon at exactly this height.
     */
    private static void killDragonAt(double y) {
        EnderDragon dragon = EntityType.ENDER_DRAGON.create(overworld);
        dragon.setPos(0.5, y, 0.5);
        overworld.addFreshEntity(dragon);
        dragon.hurt(dragon.damageSources().generic(), dragon.getMaxHealth());
        post(new LivingDeathEvent(dragon, dragon.damageSources().generic()));
    }

    /**
     * Searches y 288 to 640 and 256 blocks out each way, which covers a dragon anywhere near the
     * End band, and counts only living dragons.
     */
    private static List<EnderDragon> liveDragons() {
        return overworld.getEntitiesOfClass(EnderDragon.class, new AABB(-256, 288, -256, 256, 640, 256),
                EnderDragon::isAlive);
    }

    private static BlockState bed(BedPart part) {
        return Blocks.RED_BED.defaultBlockState().setValue(BedBlock.FACING, Direction.NORTH).setValue(BedBlock.PART, part);
    }

    /** A bed in the Nether band: foot at x, -400, z and head one block north; returns the head. */
    private static BlockPos placeBed(int x, int z) {
        // Flag 3 updates neighbours and clients, and the head goes one block north of the foot to
        // match the NORTH facing.
        overworld.setBlock(new BlockPos(x, -400, z), bed(BedPart.FOOT), 3);
        overworld.setBlock(new BlockPos(x, -400, z - 1), bed(BedPart.HEAD), 3);
        return new BlockPos(x, -400, z - 1);
    }

    /**
     * Builds a click on the top face of the given block with whatever the hand holds, passing the
     * phase through so a test picks which stage of item use the mod sees.
     */
    private static UseItemOnBlockEvent use(InteractionHand hand, BlockPos clicked, UseItemOnBlockEvent.UsePhase phase) {
        ItemStack stack = player.getItemInHand(hand);
        return post(new UseItemOnBlockEvent(player, stack,
                new UseOnContext(overworld, player, hand, stack, clicked, Direction.UP), phase));
    }

    @Test
    @Order(1)
    void aDragonDyingMoreThan32BlocksBelowTheEndBandBuildsNothing() {
        // The End band starts at 320, and 320 - 287 = 33 is more than 32, so no exit portal, no
        // gateway and no bootstrap flag may appear.
        killDragonAt(287);
        assertTrue(overworld.getBlockState(new BlockPos(0, 384, 0)).isAir());
        assertTrue(overworld.getBlockState(new BlockPos(96, 458, 0)).isAir());
        assertFalse(TectonicLayersMod.snapshotEndDragonBootstrapped());
    }

    @Test
    @Order(2)
    void theDragonDyingInTheEndBandBuildsTheExitPortalAndTheGatewayAndTheWorldDataRecordsIt() throws Exception {
        // At 400 the dragon dies inside the End band.
        killDragonAt(400);

        // The exit portal has portal blocks on layer 384 and bedrock under its centre at 383.
        assertTrue(overworld.getBlockState(new BlockPos(1, 384, -1)).is(Blocks.END_PORTAL));
        assertTrue(overworld.getBlockState(new BlockPos(0, 383, 0)).is(Blocks.BEDROCK));
        // The gateway at x 96 leads to x 768, eight times farther out on the same axis, at the
        // same height 458.
        assertTrue(overworld.getBlockState(new BlockPos(96, 458, 0)).is(Blocks.END_GATEWAY));
        TheEndGatewayBlockEntity gateway = (TheEndGatewayBlockEntity) overworld.getBlockEntity(new BlockPos(96, 458, 0));
        assertEquals(new BlockPos(768, 458, 0), gateway.getExitPosition());

        // Saving writes the layered persistent data under world/data, and the bootstrap flag is
        // read back from the file's data compound.
        server.saveEverything(false, true, true);
        assertTrue(NbtIo.readCompressed(gameDir.resolve("world/data/" + LayeredPersistentData.DATA_NAME + ".dat"))
                .getCompound("data").getBoolean("EndDragonBootstrapped"));
    }

    @Test
    @Order(3)
    void anEndCrystalUsedFromTheOffHandByTheExitPortalRespawnsTheDragonAndTakesTheCrystalFromThatHand() {
        // The player stands one block above the portal layer with eyes in the main hand, which
        // must stay untouched, and two crystals in the off hand.
        standAt(385);
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.ENDER_EYE, 5));
        player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.END_CRYSTAL, 2));
        assertTrue(liveDragons().isEmpty());

        // The click lands on a block beside the portal at y 384, in the phase after the block's
        // own reaction.
        UseItemOnBlockEvent event = use(InteractionHand.OFF_HAND, new BlockPos(2, 384, 2),
                UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK);

        assertTrue(event.isCanceled());
        assertEquals(ItemInteractionResult.SUCCESS, event.getCancellationResult());
        // Exactly one living dragon appears, at y 416, and exactly one crystal leaves the off
        // hand.
        assertEquals(1, liveDragons().size());
        assertEquals(416, liveDragons().get(0).getBlockY());
        assertEquals(1, player.getOffhandItem().getCount());
        assertEquals(5, player.getMainHandItem().getCount());
    }

    @Test
    @Order(4)
    void aCrystalIsLeftToTheHostWhileADragonLivesOrAwayFromTheExitPortal() {
        // The dragon from the previous test is still alive, so a crystal click by the portal is
        // left to the host.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.END_CRYSTAL, 3));
        assertFalse(use(InteractionHand.MAIN_HAND, new BlockPos(2, 384, 2), UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK)
                .isCanceled());

        // With the dragon dead, a click at x 8 is too far from the portal, so again nothing is
        // cancelled, all three crystals stay and no dragon spawns.
        liveDragons().forEach(dragon -> dragon.hurt(dragon.damageSources().generic(), dragon.getMaxHealth()));
        assertFalse(use(InteractionHand.MAIN_HAND, new BlockPos(8, 384, 0), UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK)
                .isCanceled());
        assertEquals(3, player.getMainHandItem().getCount());
        assertTrue(liveDragons().isEmpty());
    }

    @Test
    @Order(5)
    void aChargedRespawnAnchorInTheNetherBandSetsTheSpawnWithoutUsingACharge() {
        // The anchor sits at -401 inside the Nether band, just below the player's feet, with
        // charge 2, and the player's hand is empty.
        standAt(-400);
        player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        BlockPos anchor = new BlockPos(4, -401, 4);
        overworld.setBlock(anchor, Blocks.RESPAWN_ANCHOR.defaultBlockState().setValue(RespawnAnchorBlock.CHARGE, 2), 3);

        PlayerInteractEvent.RightClickBlock click = post(new PlayerInteractEvent.RightClickBlock(player,
                InteractionHand.MAIN_HAND, anchor, player.getMainHandItem()));

        assertTrue(click.isCanceled());
        assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
        // The spawn is recorded in the Overworld level, where the band lies, one block above the
        // anchor.
        assertSame(Level.OVERWORLD, player.getRespawnDimension());
        assertEquals(anchor.above(), player.getRespawnPosition());
        // The point is beside the anchor, not on it: the host keeps such a point only when forced.
        assertTrue(player.isRespawnForced());
        // The charge stays at 2, so setting the spawn used none of it.
        assertEquals(2, overworld.getBlockState(anchor).getValue(RespawnAnchorBlock.CHARGE));
    }

    @Test
    @Order(6)
    void anAnchorIsLeftToTheHostWhenChargedWithGlowstoneEmptyOrAboveTheNetherBand() {
        // Clearing the spawn first means that any of the three clicks setting one would show at
        // the end.
        player.setRespawnPosition(Level.OVERWORLD, null, 0, false, false);
        // This charged anchor is the one the previous test placed.
        BlockPos charged = new BlockPos(4, -401, 4);
        BlockPos empty = new BlockPos(6, -401, 4);
        BlockPos high = new BlockPos(4, 63, 4);
        overworld.setBlock(empty, Blocks.RESPAWN_ANCHOR.defaultBlockState(), 3);
        overworld.setBlock(high, Blocks.RESPAWN_ANCHOR.defaultBlockState().setValue(RespawnAnchorBlock.CHARGE, 2), 3);

        ItemStack glowstone = new ItemStack(Items.GLOWSTONE, 4);
        // With glowstone in hand the click is left to the host.
        assertFalse(post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, charged, glowstone))
                .isCanceled());
        // An anchor in its default state has charge 0.
        assertFalse(post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, empty, ItemStack.EMPTY))
                .isCanceled());
        // y 63 lies in the Overworld band, above the Nether band.
        assertFalse(post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, high, ItemStack.EMPTY))
                .isCanceled());
        assertNull(player.getRespawnPosition());
    }

    @Test
    @Order(7)
    void aBedUsedInTheNetherBandExplodesInsteadOfLettingThePlayerSleep() {
        // Right-clicking the head of a Nether-band bed is cancelled as a success, and both halves
        // are removed.
        BlockPos head = placeBed(10, 10);

        PlayerInteractEvent.RightClickBlock click = post(new PlayerInteractEvent.RightClickBlock(player,
                InteractionHand.MAIN_HAND, head, ItemStack.EMPTY));

        assertTrue(click.isCanceled());
        assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
        assertTrue(overworld.getBlockState(head).isAir());
        assertTrue(overworld.getBlockState(head.south()).isAir());
    }

    @Test
    @Order(8)
    void sleepingInTheNetherBandIsRefused() {
        BlockPos head = placeBed(20, 20);

        // The sleep check answers NOT_POSSIBLE_HERE and also removes both halves of the bed.
        CanPlayerSleepEvent sleep = post(new CanPlayerSleepEvent(player, overworld, head, bed(BedPart.HEAD), null));

        assertEquals(Player.BedSleepingProblem.NOT_POSSIBLE_HERE, sleep.getProblem());
        assertTrue(overworld.getBlockState(head).isAir());
        assertTrue(overworld.getBlockState(head.south()).isAir());
    }

    @Test
    @Order(9)
    void withBedsExplodingOffBedsAndSleepAreLeftToTheHostButTheAnchorStillSetsTheSpawn() {
        BlockPos head = placeBed(30, 30);
        BlockPos anchor = new BlockPos(4, -401, 4);
        player.setRespawnPosition(Level.OVERWORLD, null, 0, false, false);
        // With bed explosions off, the click and the sleep check are left alone and the bed stays,
        // and restoring the flag in finally keeps later tests on the default.
        TectonicLayersConfig.INSTANCE.netherDepthBedsExplode.set(false);
        try {
            assertFalse(post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, head,
                    ItemStack.EMPTY)).isCanceled());
            assertNull(post(new CanPlayerSleepEvent(player, overworld, head, bed(BedPart.HEAD), null)).getProblem());
            assertTrue(overworld.getBlockState(head).is(Blocks.RED_BED));
            assertTrue(overworld.getBlockState(head.south()).is(Blocks.RED_BED));

            // The anchor at -401 still sets the spawn, so the anchor rule does not hang on the bed
            // flag.
            assertTrue(post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, anchor,
                    ItemStack.EMPTY)).isCanceled());
            assertEquals(anchor.above(), player.getRespawnPosition());
        } finally {
            TectonicLayersConfig.INSTANCE.netherDepthBedsExplode.set(true);
        }
    }

    @Test
    @Order(10)
    void aWaterBucketEmptiedInTheNetherBandEvaporates() {
        // Emptying a water bucket onto netherrack in the Nether band is cancelled as a success,
        // and no water appears above the floor.
        player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.WATER_BUCKET));
        BlockPos floor = new BlockPos(2, -401, 2);
        overworld.setBlock(floor, Blocks.NETHERRACK.defaultBlockState(), 3);

        UseItemOnBlockEvent event = use(InteractionHand.MAIN_HAND, floor, UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK);

        assertTrue(event.isCanceled());
        assertEquals(ItemInteractionResult.SUCCESS, event.getCancellationResult());
        assertTrue(overworld.getBlockState(floor.above()).isAir());
    }

    @Test
    @Order(11)
    void waterIsLeftToTheHostInACauldronAboveTheNetherBandBeforeTheBlockOrWithTheRuleOff() {
        // Clicking the top of the netherrack under the cauldron aims at the cauldron itself, which
        // is left to the host.
        BlockPos cauldron = new BlockPos(2, -401, 6);
        overworld.setBlock(cauldron, Blocks.CAULDRON.defaultBlockState(), 3);
        overworld.setBlock(cauldron.below(), Blocks.NETHERRACK.defaultBlockState(), 3);
        BlockPos floor = new BlockPos(2, -401, 2);
        BlockPos high = new BlockPos(2, 63, 2);
        overworld.setBlock(high, Blocks.STONE.defaultBlockState(), 3);

        assertFalse(use(InteractionHand.MAIN_HAND, cauldron.below(), UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK)
                .isCanceled());
        // The same floor click in the earlier phase is not cancelled, so only the after-block
        // phase evaporates the water.
        assertFalse(use(InteractionHand.MAIN_HAND, floor, UseItemOnBlockEvent.UsePhase.ITEM_BEFORE_BLOCK).isCanceled());
        // The player moves up to 64 for the click on stone at 63 in the Overworld band, then back
        // down to -400.
        standAt(64);
        assertFalse(use(InteractionHand.MAIN_HAND, high, UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK).isCanceled());
        standAt(-400);
        // With evaporation off the floor click is left to the host, and finally restores the flag.
        TectonicLayersConfig.INSTANCE.netherDepthWaterEvaporates.set(false);
        try {
            assertFalse(use(InteractionHand.MAIN_HAND, floor, UseItemOnBlockEvent.UsePhase.ITEM_AFTER_BLOCK).isCanceled());
        } finally {
            TectonicLayersConfig.INSTANCE.netherDepthWaterEvaporates.set(true);
        }
    }

    @Test
    @Order(12)
    void anEyeOfEnderThrownInTheOverworldFliesToTheNearestStrongholdMarkerAndOneEyeIsUsed() {
        // Two markers are placed: stone bricks at 37, 10, -21, about 42 blocks away across the
        // ground, and an end portal frame at 60, -200, 5, about 60 blocks across and far below,
        // and the eye must target the bricks.
        standAt(64);
        BlockPos near = new BlockPos(37, 10, -21);
        overworld.setBlock(near, Blocks.STONE_BRICKS.defaultBlockState(), 3);
        overworld.setBlock(new BlockPos(60, -200, 5), Blocks.END_PORTAL_FRAME.defaultBlockState(), 3);
        ItemStack eyes = new ItemStack(Items.ENDER_EYE, 3);
        player.setItemInHand(InteractionHand.MAIN_HAND, eyes);

        PlayerInteractEvent.RightClickItem click = post(new PlayerInteractEvent.RightClickItem(player,
                InteractionHand.MAIN_HAND, player.blockPosition(), eyes));

        assertTrue(click.isCanceled());
        assertEquals(InteractionResult.SUCCESS, click.getCancellationResult());
        // Exactly one thrown eye must be found beside the player.
        List<EyeOfEnder> thrown = overworld.getEntitiesOfClass(EyeOfEnder.class, new AABB(-4, 60, -4, 4, 70, 4));
        assertEquals(1, thrown.size());
        assertEquals(near, thrown.get(0).getTarget());
        // One eye leaves the stack of three, and the use statistic counts exactly one throw.
        assertEquals(2, eyes.getCount());
        assertEquals(1, player.getStat(Stats.ITEM_USED.get(Items.ENDER_EYE)));
    }
}
