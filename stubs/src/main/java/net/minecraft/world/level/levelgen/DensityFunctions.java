// Stand-in for the host's net.minecraft.world.level.levelgen.DensityFunctions (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.util.KeyDispatchDataCodec;

/**
 * Builds only constant density functions, unlike Minecraft's class, which also builds noise,
 * arithmetic, clamping and spline functions.
 */
public final class DensityFunctions {
    private DensityFunctions() {
    }

    public static DensityFunction constant(double value) {
        return new Constant(value);
    }

    public static DensityFunction zero() {
        return constant(0.0D);
    }

    // The structure-smoothing term a noise chunk adds to its density.
    public interface BeardifierOrMarker extends DensityFunction {
    }

    record Constant(double value) implements DensityFunction {
        static final MapCodec<Constant> CODEC = new MapCodec<>() {
            @Override
            public List<String> keys() {
                return List.of("argument");
            }
        };

        @Override
        public double compute(DensityFunction.FunctionContext context) {
            return value;
        }

        @Override
        public DensityFunction mapAll(DensityFunction.Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        public double minValue() {
            return value;
        }

        @Override
        public double maxValue() {
            return value;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return KeyDispatchDataCodec.of(CODEC);
        }
    }
}
