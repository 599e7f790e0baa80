// Stand-in for the host's net.minecraft.client.player.LocalPlayer (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.player;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;

/** The player of this client. */
public class LocalPlayer extends Player {
    public LocalPlayer(ClientLevel level, BlockPos pos, Player.GameProfile profile) {
        super(level, pos, 0.0F, profile);
    }
}
