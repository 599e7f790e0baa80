// Stand-in for the host's net.minecraft.network.protocol.game.ClientboundLevelChunkWithLightPacket (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.network.protocol.game;

import java.util.BitSet;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

// The chunk resend packet: it only records which chunk was sent (there is no network here).
public class ClientboundLevelChunkWithLightPacket {
    private final LevelChunk chunk;

    public ClientboundLevelChunkWithLightPacket(LevelChunk chunk, LevelLightEngine lightEngine, BitSet skyChangedLights, BitSet blockChangedLights) {
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }
}
