/*
 * Starts a dedicated server with the mod and runs /tectoniclayers subcommands through
 * Main.runCommand, comparing the text each one reports. The four tests run in order on one server.
 * The second test leaves the player in the End band with a live dragon. The third moves the player
 * into the Nether level. The fourth saves a stack with no End and restarts the server from the
 * same folder, so the new stack is read at start.
 */
package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altetia.tectoniclayers.stack.StackConfigStore;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.Main;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The /tectoniclayers commands, typed as the player on the console. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CommandsTest {
    @TempDir
    static Path gameDir;
    static MinecraftServer server;

    @BeforeAll
    static void start() {
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        server = Main.start(gameDir);
    }

    private static String say(String line) {
        CommandSourceStack source = Main.runCommand(server, line);
        // Success lines come first, then failure lines each prefixed "Failed: ", with no separator
        // between the two groups, so an empty string means the command reported nothing.
        return String.join("\n", source.getSuccessMessages().stream().map(m -> m.getString()).toList())
                + String.join("\n", source.getFailureMessages().stream().map(m -> "Failed: " + m.getString()).toList());
    }

    private static ServerPlayer player() {
        return server.getPlayerList().getPlayers().get(0);
    }

    @Test
    @Order(1)
    void statusLayersAndProbeReportTheZoneAndTheBands() {
        String status = say("tectoniclayers status");
        // Y=64 is the player's height, and the two boundaries match the layout checked next: the
        // Nether band ends at -337 and the transition band ends at -317.
        assertTrue(status.startsWith("TectonicLayers | Y=64 zone=OVERWORLD threshold=-337 transitionTop=-317"), status);
        assertEquals(status, say("tectoniclayers whereami"));
        assertEquals("TectonicLayers layers | nether=-592..-337 transition=-336..-317 overworld=-316..319 end=320..575",
                say("tectoniclayers layers"));
        // Each probe sits on a band edge: -337 is the Nether band's top block, -336 the
        // transition's bottom, 319 the Overworld's top and 320 the End's bottom, so an off-by-one
        // in either direction changes the reported zone.
        assertTrue(say("tectoniclayers probe -337").contains("zone=NETHER_DEPTH"));
        assertTrue(say("tectoniclayers probe -336").contains("zone=TRANSITION"));
        assertTrue(say("tectoniclayers probe 319").contains("zone=OVERWORLD"));
        assertTrue(say("tectoniclayers probe 320").contains("zone=END_LAYER"));
        // A word in place of a height must give a failure message.
        assertTrue(say("tectoniclayers probe high").startsWith("Failed: "));
    }

    @Test
    @Order(2)
    void operatorCommandsDoWhatTheirMessagesSay() {
        // The reply names chunk 0, 0, the chunk holding the player at this point.
        assertEquals("TectonicLayers fixed current chunk 0, 0", say("tectoniclayers fixchunk"));
        assertEquals("TectonicLayers debug waterEvap = true", say("tectoniclayers debug waterevap true"));
        // While the waterEvap debug flag is on, fixchunk's reply carries a notice, so the flag is
        // switched back off before the next step.
        assertTrue(say("tectoniclayers fixchunk").contains("debug waterEvap is ON"));
        assertEquals("TectonicLayers debug waterEvap = false", say("tectoniclayers debug waterevap false"));

        // A successful tpendlayer reports nothing, so the check that follows reads the player's
        // new height against the End band instead.
        assertEquals("", say("tectoniclayers tpendlayer"));
        assertTrue(TectonicLayersMod.bandForStem(net.minecraft.world.level.dimension.LevelStem.END).containsY(player().getBlockY()));

        // The dragon reported at y=416 must be the only one in a 128-wide box spanning y 352 to
        // 480 over the origin.
        assertEquals("Respawned stacked End dragon at y=416", say("tectoniclayers respawndragon"));
        List<EnderDragon> dragons = server.overworld().getEntitiesOfClass(EnderDragon.class,
                new net.minecraft.world.phys.AABB(-64, 352, -64, 64, 480, 64));
        assertEquals(1, dragons.size());
    }

    @Test
    @Order(3)
    void commandsAreRefusedWithoutRightsAPlayerOrTheOverworld() {
        ServerLevel overworld = server.overworld();
        // Permission level 0 with a real player: the command must give exactly one failure message
        // and no success message.
        CommandSourceStack guest = new CommandSourceStack(player(), Vec3.ZERO, overworld, 0, server, "Guest");
        server.getCommands().performPrefixedCommand(guest, "tectoniclayers fixchunk");
        assertEquals(1, guest.getFailureMessages().size());
        assertTrue(guest.getSuccessMessages().isEmpty());

        // Level 4 but no entity: the rights pass, and the player check fails with the given text.
        CommandSourceStack console = new CommandSourceStack(null, Vec3.ZERO, overworld, 4, server, "Server");
        server.getCommands().performPrefixedCommand(console, "tectoniclayers tpendlayer");
        assertEquals("This command needs a player.", console.getFailureMessages().get(0).getString());

        // Once the player is in the Nether level, both player commands refuse with their own
        // Overworld-stack messages.
        player().teleportTo(server.getLevel(Level.NETHER), 0.5, 64, 0.5, 0, 0);
        assertEquals("Failed: Use this from the Overworld stack.", say("tectoniclayers tpendlayer"));
        assertEquals("Failed: TectonicLayers fixchunk only runs in the Overworld stack.", say("tectoniclayers fixchunk"));
    }

    @Test
    @Order(4)
    void respawnDragonIsRefusedWhenTheStackHasNoEnd() {
        // The saved stack lists only the Overworld above the Nether, with the Overworld as spawn,
        // and the server is stopped and started again on the same folder before respawndragon is
        // asked.
        StackConfigStore.save(new StackConfigStore.StackConfigData(
                List.of("minecraft:overworld", "minecraft:the_nether"), "minecraft:overworld", Map.of(), null, null));
        Main.stop(server);
        server = Main.start(gameDir);
        assertEquals("Failed: The End layer is disabled in the current stack.", say("tectoniclayers respawndragon"));
    }
}
