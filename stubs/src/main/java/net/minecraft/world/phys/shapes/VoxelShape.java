// Stand-in for the host's net.minecraft.world.phys.shapes.VoxelShape (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

// A shape reduced to its bounding box (none for the empty shape).
public abstract class VoxelShape {
    public abstract boolean isEmpty();

    public abstract AABB bounds();
}
