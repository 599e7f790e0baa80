// Stand-in for the host's net.minecraft.world.level.dimension.DimensionType (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.dimension;

import com.altetia.tectoniclayers.mixin.DimensionTypeAccessor;

/**
 * A dimension's vertical bounds. Immutable in the host; the setters are the mod's accessor
 * (woven by hand here), and levels read their bounds from here, so a change shows at once.
 */
public final class DimensionType implements DimensionTypeAccessor {
    private int minY;
    private int height;
    private int logicalHeight;

    public DimensionType(int minY, int height, int logicalHeight) {
        this.minY = minY;
        this.height = height;
        this.logicalHeight = logicalHeight;
    }

    /** Vanilla bounds: overworld min Y -64, height 384. */
    public static DimensionType overworld() {
        return new DimensionType(-64, 384, 384);
    }

    /** Vanilla bounds: nether min Y 0, height 256, logical height 128. */
    public static DimensionType nether() {
        return new DimensionType(0, 256, 128);
    }

    /** Vanilla bounds: end min Y 0, height 256. */
    public static DimensionType end() {
        return new DimensionType(0, 256, 256);
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }

    public int logicalHeight() {
        return logicalHeight;
    }

    @Override
    public void setMinY(int minY) {
        this.minY = minY;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public void setLogicalHeight(int logicalHeight) {
        this.logicalHeight = logicalHeight;
    }

    @Override
    public String toString() {
        return "DimensionType[minY=" + minY + ", height=" + height + ", logicalHeight=" + logicalHeight + "]";
    }
}
