// Stand-in for the host's net.minecraft.world.level.levelgen.DensityFunction (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.levelgen.blending.Blender;

public interface DensityFunction {
    // A density function given inline or by registry id; nothing is decoded here.
    Codec<DensityFunction> HOLDER_HELPER_CODEC = new Codec<>() {
        @Override
        public String toString() {
            return "DensityFunction";
        }
    };

    double compute(FunctionContext context);

    // Fills the array point by point; index i is the provider's i-th context.
    default void fillArray(double[] array, ContextProvider contextProvider) {
        for (int i = 0; i < array.length; i++) {
            array[i] = compute(contextProvider.forIndex(i));
        }
    }

    DensityFunction mapAll(Visitor visitor);

    double minValue();

    double maxValue();

    KeyDispatchDataCodec<? extends DensityFunction> codec();

    interface FunctionContext {
        int blockX();

        int blockY();

        int blockZ();

        default Blender getBlender() {
            return Blender.empty();
        }
    }

    interface ContextProvider {
        FunctionContext forIndex(int index);
    }

    interface Visitor {
        DensityFunction apply(DensityFunction function);
    }

    record SinglePointContext(int blockX, int blockY, int blockZ) implements FunctionContext {
    }
}
