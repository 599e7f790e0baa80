// Stand-in for the host's net.minecraft.SharedConstants (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft;

import net.minecraft.world.level.ChunkPos;

public class SharedConstants {
    // The host's debug switch for generating void terrain; always off here.
    public static final boolean DEBUG_VOID_TERRAIN = false;

    private SharedConstants() {
    }

    public static boolean debugVoidTerrain(ChunkPos pos) {
        return DEBUG_VOID_TERRAIN;
    }
}
