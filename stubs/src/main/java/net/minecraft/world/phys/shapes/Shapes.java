// Stand-in for the host's net.minecraft.world.phys.shapes.Shapes (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new Box(null);
    private static final VoxelShape BLOCK = new Box(new AABB(0.0, 0.0, 0.0, 1.0, 1.0, 1.0));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /**
     * Each shape here is one plain box or nothing, unlike Minecraft, where empty() and block() are
     * backed by voxel grids.
     */
    private static final class Box extends VoxelShape {
        private final AABB box;

        private Box(AABB box) {
            this.box = box;
        }

        @Override
        public boolean isEmpty() {
            return box == null;
        }

        @Override
        public AABB bounds() {
            if (box == null) {
                throw new UnsupportedOperationException("No bounds for empty shape.");
            }
            return box;
        }
    }
}
