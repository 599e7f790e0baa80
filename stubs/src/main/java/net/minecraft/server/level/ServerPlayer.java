// Stand-in for the host's net.minecraft.server.level.ServerPlayer (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

// A player on the server: its server, level, advancements and respawn point.
public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public final ServerGamePacketListenerImpl connection = new ServerGamePacketListenerImpl();
    private final PlayerAdvancements advancements = new PlayerAdvancements();
    private ResourceKey<Level> respawnDimension = Level.OVERWORLD;
    private BlockPos respawnPosition;
    private float respawnAngle;
    private boolean respawnForced;

    // Placed at the level's shared spawn; the caller adds it to the level.
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, level.getSharedSpawnPos(), 0.0F, profile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    // Moves the player, into another level when it is not the current one; NeoForge then posts PlayerChangedDimensionEvent.
    public void teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        ResourceKey<Level> from = level().dimension();
        if (level != level()) {
            level().removeEntity(this);
            setLevel(level);
            level.addNewPlayer(this);
        }
        moveTo(x, y, z, yRot, xRot);
        if (from != level.dimension()) {
            NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.dimension()));
        }
    }

    public void setRespawnPosition(ResourceKey<Level> dimension, BlockPos pos, float angle, boolean forced, boolean sendMessage) {
        if (pos == null) {
            this.respawnDimension = Level.OVERWORLD;
            this.respawnPosition = null;
            this.respawnAngle = 0.0F;
            this.respawnForced = false;
            return;
        }
        this.respawnDimension = dimension;
        this.respawnPosition = pos.immutable();
        this.respawnAngle = angle;
        this.respawnForced = forced;
    }

    public ResourceKey<Level> getRespawnDimension() {
        return respawnDimension;
    }

    public BlockPos getRespawnPosition() {
        return respawnPosition;
    }

    public boolean isRespawnForced() {
        return respawnForced;
    }

    // The player's network connection; packets go nowhere here.
    public static final class ServerGamePacketListenerImpl {
        public void send(Object packet) {
        }
    }
}
