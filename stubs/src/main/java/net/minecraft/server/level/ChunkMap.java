// Stand-in for the host's net.minecraft.server.level.ChunkMap (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.level.ChunkPos;

/** Knows which players watch which chunk: those within the server's view distance of it. */
public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** Players watching the chunk; with onlyOnEdge, only those for whom it lies exactly at the view distance. */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnEdge) {
        int viewDistance = level.getServer().getPlayerList().getViewDistance();
        List<ServerPlayer> watching = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            ChunkPos at = player.chunkPosition();
            int distance = Math.max(Math.abs(at.x - pos.x), Math.abs(at.z - pos.z));
            if (onlyOnEdge ? distance == viewDistance : distance <= viewDistance) {
                watching.add(player);
            }
        }
        return watching;
    }
}
