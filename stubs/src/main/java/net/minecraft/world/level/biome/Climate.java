// Stand-in for the host's net.minecraft.world.level.biome.Climate (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.biome;

import net.minecraft.world.level.levelgen.DensityFunction;

public class Climate {
    // A climate position; used both for a biome's place and for a sampled point.
    public record ParameterPoint(double temperature, double humidity, double continentalness, double erosion,
            double depth, double weirdness) {
        public double distanceSquared(ParameterPoint o) {
            double t = temperature - o.temperature;
            double h = humidity - o.humidity;
            double c = continentalness - o.continentalness;
            double e = erosion - o.erosion;
            double d = depth - o.depth;
            double w = weirdness - o.weirdness;
            return t * t + h * h + c * c + e * e + d * d + w * w;
        }
    }

    // The six climate density functions of a router.
    public record Sampler(DensityFunction temperature, DensityFunction humidity, DensityFunction continentalness,
            DensityFunction erosion, DensityFunction depth, DensityFunction weirdness) {
        // Samples at the block corner of the given quart position.
        public ParameterPoint sample(int quartX, int quartY, int quartZ) {
            DensityFunction.SinglePointContext at = new DensityFunction.SinglePointContext(quartX << 2, quartY << 2, quartZ << 2);
            return new ParameterPoint(temperature.compute(at), humidity.compute(at), continentalness.compute(at),
                    erosion.compute(at), depth.compute(at), weirdness.compute(at));
        }
    }
}
