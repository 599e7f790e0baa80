/*
 * Starts a dedicated server with the mod in a temporary folder, registers two story advancements
 * and a listener on the changed-dimension trigger, then moves the first player between heights in
 * the Overworld level. It checks what each once-a-second band sample awards or records. The two
 * tests run in order and share the server, the player and the changes list, and the per-test setup
 * puts the player back in the Overworld band with an empty list.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Advancements by band: entering the Nether or End band, and the changed-dimension trigger between bands. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class AdvancementTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;
    static AdvancementHolder enterTheNether;
    static AdvancementHolder enterTheEnd;
    static final List<String> changes = new ArrayList<>();

    /** The vanilla advancements the mod awards are loaded on the server, as the vanilla datapack does. */
    @BeforeAll
    static void start() {
        // The mod is loaded into the temporary game folder before the server is started from that
        // same folder.
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        server = Main.start(gameDir);
        // Each holder is built with one criterion name, and adding both to the server lets the
        // tests read the player's progress on exactly these holders.
        enterTheNether = new AdvancementHolder(ResourceLocation.parse("minecraft:story/enter_the_nether"), List.of("entered_nether"));
        enterTheEnd = new AdvancementHolder(ResourceLocation.parse("minecraft:story/enter_the_end"), List.of("entered_end"));
        server.getAdvancements().add(enterTheNether);
        server.getAdvancements().add(enterTheEnd);
        // Each trigger firing becomes "from->to" made from the level keys' paths, for example
        // "overworld->the_nether", and the list is static so the tests read what the listener
        // collected.
        CriteriaTriggers.CHANGED_DIMENSION.addListener((player, from, to) ->
                changes.add(from.location().getPath() + "->" + to.location().getPath()));
    }

    @BeforeEach
    void standInTheOverworldBand() {
        // Sampling once at y 64 makes the Overworld band the last band seen before the list is
        // cleared, so the setup's own move leaves no entry and a test's first move is measured
        // from the Overworld band.
        player().teleportTo(server.overworld(), 0.5, 64, 0.5, 0, 0);
        sample();
        changes.clear();
    }

    private static ServerPlayer player() {
        return server.getPlayerList().getPlayers().get(0);
    }

    /** Ticks until the player's next once-a-second band sample. */
    private static void sample() {
        // The do-while always ticks at least once: from tickCount 7 it runs 13 ticks to reach 20,
        // and from 20 it runs 20 more to reach 40, so two calls in a row always sample on
        // different ticks.
        do {
            Main.tick(server);
        } while (player().tickCount % 20 != 0);
    }

    private static void moveTo(double y) {
        player().teleportTo(server.overworld(), 0.5, y, 0.5, 0, 0);
    }

    @Test
    @Order(1)
    void bandsAwardEnterTheNetherAndEnterTheEndAndFireTheDimensionTrigger() {
        // -400 lies in the Nether band and 400 in the End band, so the two samples award the two
        // advancements in turn and add two trigger entries.
        moveTo(-400);
        sample();
        assertTrue(player().getAdvancements().getOrStartProgress(enterTheNether).isDone());
        assertFalse(player().getAdvancements().getOrStartProgress(enterTheEnd).isDone());
        moveTo(400);
        sample();
        assertTrue(player().getAdvancements().getOrStartProgress(enterTheEnd).isDone());
        // This extra sample, with the player still at 400, must add nothing, so the list holds
        // exactly the two band changes.
        sample();
        assertEquals(List.of("overworld->the_nether", "the_nether->the_end"), changes);
    }

    @Test
    @Order(2)
    void aRealDimensionChangeOrALogoutForgetsTheLastBand() {
        ServerLevel realNether = server.getLevel(Level.NETHER);
        // Sampling in the real Nether level first means the next Overworld sample at -400 records
        // no band change.
        player().teleportTo(realNether, 0.5, 64, 0.5, 0, 0);
        sample();
        moveTo(-400);
        sample();
        assertEquals(List.of(), changes);

        // The logout event is posted directly, after which the jump to the End band must record
        // nothing either.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player()));
        moveTo(400);
        sample();
        assertEquals(List.of(), changes);
    }
}
