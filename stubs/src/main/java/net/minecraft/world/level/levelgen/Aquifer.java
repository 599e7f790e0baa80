// Stand-in for the host's net.minecraft.world.level.levelgen.Aquifer (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public interface Aquifer {
    // The block the aquifer puts at a point of the given density; null when the point is solid.
    BlockState computeSubstance(DensityFunction.FunctionContext context, double density);

    // Open space (density <= 0) takes whatever the picker says lies at that point.
    static Aquifer create(FluidPicker picker) {
        return (context, density) -> density > 0.0D
                ? null
                : picker.computeFluid(context.blockX(), context.blockY(), context.blockZ()).at(context.blockY());
    }

    interface FluidPicker {
        FluidStatus computeFluid(int x, int y, int z);
    }

    record FluidStatus(int fluidLevel, BlockState fluidType) {
        // The fluid below its level, air at and above it.
        public BlockState at(int y) {
            return y < fluidLevel ? fluidType : Blocks.AIR.defaultBlockState();
        }
    }
}
