// Stand-in for the host's net.minecraft.world.level.levelgen.NoiseChunk (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.blending.Blender;

public class NoiseChunk {
    private Aquifer aquifer;
    private BlockStateFiller blockStateRule;

    private NoiseChunk(Aquifer aquifer, BlockStateFiller blockStateRule) {
        this.aquifer = aquifer;
        this.blockStateRule = blockStateRule;
    }

    // The block rule reads the settings' final density plus the beardifier; null means solid (default block).
    public static NoiseChunk forChunk(ChunkAccess chunk, RandomState randomState,
            DensityFunctions.BeardifierOrMarker beardifier, NoiseGeneratorSettings settings,
            Aquifer.FluidPicker fluidPicker, Blender blender) {
        Aquifer aquifer = Aquifer.create(fluidPicker);
        DensityFunction finalDensity = settings.noiseRouter().finalDensity();
        return new NoiseChunk(aquifer, context -> {
            double density = finalDensity.compute(context) + (beardifier != null ? beardifier.compute(context) : 0.0D);
            return aquifer.computeSubstance(context, density);
        });
    }

    public interface BlockStateFiller {
        BlockState calculate(DensityFunction.FunctionContext context);
    }
}
