// Stand-in for the host's net.minecraft.world.level.chunk.status.ChunkStatus (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk.status;

/** Generation steps, in order. Chunks here are always complete, so the status is only a label. */
public class ChunkStatus {
    public static final ChunkStatus STRUCTURE_STARTS = new ChunkStatus("structure_starts", 1);
    public static final ChunkStatus FEATURES = new ChunkStatus("features", 7);
    public static final ChunkStatus FULL = new ChunkStatus("full", 11);

    private final String name;
    private final int index;

    private ChunkStatus(String name, int index) {
        this.name = name;
        this.index = index;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
