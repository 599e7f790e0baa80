// Stand-in for the host's net.minecraft.core.SectionPos (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.core;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.ChunkAccess;

public class SectionPos {
    private final int x;
    private final int y;
    private final int z;

    private SectionPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static SectionPos of(int x, int y, int z) {
        return new SectionPos(x, y, z);
    }

    public static SectionPos of(ChunkPos chunk, int sectionY) {
        return new SectionPos(chunk.x, sectionY, chunk.z);
    }

    public static SectionPos of(BlockPos pos) {
        return new SectionPos(blockToSectionCoord(pos.getX()), blockToSectionCoord(pos.getY()), blockToSectionCoord(pos.getZ()));
    }

    public static SectionPos bottomOf(ChunkAccess chunk) {
        return of(chunk.getPos(), chunk.getMinSection());
    }

    public static int blockToSectionCoord(int block) {
        return block >> 4;
    }

    public static int sectionToBlockCoord(int section) {
        return section << 4;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public int z() {
        return z;
    }

    public ChunkPos chunk() {
        return new ChunkPos(x, z);
    }

    public BlockPos origin() {
        return new BlockPos(sectionToBlockCoord(x), sectionToBlockCoord(y), sectionToBlockCoord(z));
    }

    @Override
    public boolean equals(Object o) {
        // Matches only another SectionPos here; the host class extends Vec3i, whose equals accepts
        // any Vec3i, so there it also equals a BlockPos with the same three numbers.
        return o instanceof SectionPos p && p.x == x && p.y == y && p.z == z;
    }

    @Override
    public int hashCode() {
        return (y + z * 31) * 31 + x;
    }

    @Override
    public String toString() {
        return "SectionPos{x=" + x + ", y=" + y + ", z=" + z + "}";
    }
}
