// Stand-in for the host's net.minecraft.world.level.border.WorldBorder (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

/** A square border around a center; by default the vanilla 59,999,968 blocks wide around 0,0. */
public class WorldBorder {
    private double centerX;
    private double centerZ;
    private double size = 5.9999968E7;

    /** The whole block must lie inside. */
    public boolean isWithinBounds(BlockPos pos) {
        double half = size / 2.0;
        return pos.getX() + 1 > centerX - half && pos.getX() < centerX + half
                && pos.getZ() + 1 > centerZ - half && pos.getZ() < centerZ + half;
    }
}
