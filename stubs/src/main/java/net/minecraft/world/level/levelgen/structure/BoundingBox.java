// Stand-in for the host's net.minecraft.world.level.levelgen.structure.BoundingBox (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen.structure;

import java.util.Objects;

// An inclusive block box; move() shifts it in place.
public class BoundingBox {
    private int minX;
    private int minY;
    private int minZ;
    private int maxX;
    private int maxY;
    private int maxZ;

    /**
     * Inverted bounds are swapped silently, unlike Minecraft, which also reports them as an error
     * before swapping.
     */
    public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        this.minX = Math.min(minX, maxX);
        this.minY = Math.min(minY, maxY);
        this.minZ = Math.min(minZ, maxZ);
        this.maxX = Math.max(minX, maxX);
        this.maxY = Math.max(minY, maxY);
        this.maxZ = Math.max(minZ, maxZ);
    }

    public int minX() { return minX; }
    public int minY() { return minY; }
    public int minZ() { return minZ; }
    public int maxX() { return maxX; }
    public int maxY() { return maxY; }
    public int maxZ() { return maxZ; }

    public int getXSpan() { return maxX - minX + 1; }
    public int getYSpan() { return maxY - minY + 1; }
    public int getZSpan() { return maxZ - minZ + 1; }

    public BoundingBox move(int dx, int dy, int dz) {
        minX += dx;
        minY += dy;
        minZ += dz;
        maxX += dx;
        maxY += dy;
        maxZ += dz;
        return this;
    }

    // Overlap with the X/Z rectangle minX..maxX, minZ..maxZ (inclusive); Y is ignored.
    public boolean intersects(int minX, int minZ, int maxX, int maxZ) {
        return this.maxX >= minX && this.minX <= maxX && this.maxZ >= minZ && this.minZ <= maxZ;
    }

    public boolean intersects(BoundingBox other) {
        return intersects(other.minX, other.minZ, other.maxX, other.maxZ)
                && maxY >= other.minY && minY <= other.maxY;
    }

    // The smallest box holding every given box; null for none.
    public static BoundingBox encapsulating(Iterable<BoundingBox> boxes) {
        BoundingBox result = null;
        for (BoundingBox b : boxes) {
            result = result == null
                    ? new BoundingBox(b.minX, b.minY, b.minZ, b.maxX, b.maxY, b.maxZ)
                    : new BoundingBox(Math.min(result.minX, b.minX), Math.min(result.minY, b.minY),
                            Math.min(result.minZ, b.minZ), Math.max(result.maxX, b.maxX),
                            Math.max(result.maxY, b.maxY), Math.max(result.maxZ, b.maxZ));
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BoundingBox b && minX == b.minX && minY == b.minY && minZ == b.minZ
                && maxX == b.maxX && maxY == b.maxY && maxZ == b.maxZ;
    }

    @Override
    public int hashCode() {
        return Objects.hash(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return "BoundingBox{minX=" + minX + ", minY=" + minY + ", minZ=" + minZ
                + ", maxX=" + maxX + ", maxY=" + maxY + ", maxZ=" + maxZ + "}";
    }
}
