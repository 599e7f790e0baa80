// Stand-in for the host's net.minecraft.server.players.PlayerList (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** The server's players (those in its levels) and its view distance in chunks. */
public class PlayerList {
    private final MinecraftServer server;
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public int getViewDistance() {
        return viewDistance;
    }

    public List<ServerPlayer> getPlayers() {
        List<ServerPlayer> players = new ArrayList<>();
        for (ServerLevel level : server.getAllLevels()) {
            players.addAll(level.players());
        }
        return players;
    }
}
