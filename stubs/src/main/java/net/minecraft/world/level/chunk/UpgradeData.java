// Stand-in for the host's net.minecraft.world.level.chunk.UpgradeData (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

/** Chunk upgrade data; there is nothing to upgrade here. */
public class UpgradeData {
    public static final UpgradeData EMPTY = new UpgradeData();

    private UpgradeData() {
    }
}
