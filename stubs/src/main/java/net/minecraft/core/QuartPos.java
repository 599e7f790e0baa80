// Stand-in for the host's net.minecraft.core.QuartPos (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.core;

// Biome ("quart") coordinates: one quart is 4 blocks.
public final class QuartPos {
    private QuartPos() {
    }

    public static int fromBlock(int block) {
        return block >> 2;
    }
}
