package com.altetia.tectoniclayers.worldgen;

import com.altetia.tectoniclayers.TectonicLayersConfig;
import com.altetia.tectoniclayers.TectonicLayersMod;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.ResourceKey;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.util.Mth;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.blending.Blender;

/**
 * Density function that picks the overworld, a lower band or an upper band by block Y, with linear
 * blends at the band edges. The slots are positional, whatever stems fill the bands: {@code end}
 * holds the upper band's function and {@code nether} the lower band's.
 */
public record YConditional(DensityFunction overworld, DensityFunction end, DensityFunction nether) implements DensityFunction {
    public static final MapCodec<YConditional> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("overworld").forGetter(YConditional::overworld),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("end").forGetter(YConditional::end),
            DensityFunction.HOLDER_HELPER_CODEC.fieldOf("nether").forGetter(YConditional::nether)
    ).apply(instance, YConditional::new));

    /**
     * Replaces only blockY. X, Z and the blender come from the wrapped context.
     */
    private static final class ShiftedContext implements DensityFunction.FunctionContext {
        private final DensityFunction.FunctionContext delegate;
        private final int shiftedY;

        private ShiftedContext(DensityFunction.FunctionContext delegate, int shiftedY) {
            this.delegate = delegate;
            this.shiftedY = shiftedY;
        }

        @Override
        public int blockX() {
            return delegate.blockX();
        }

        @Override
        public int blockY() {
            return shiftedY;
        }

        @Override
        public int blockZ() {
            return delegate.blockZ();
        }

        @Override
        public Blender getBlender() {
            return delegate.getBlender();
        }
    }

    @Override
    public double compute(DensityFunction.FunctionContext context) {
        int y = context.blockY();
        int netherCeiling = TectonicLayersConfig.netherLayerThresholdY();
        // Per-generation values take precedence. A null falls back to config, or to a native range
        // of 0 with height 128.
        Integer runtimeLayerMinY = LayeredGeneratorData.CURRENT_NETHER_LAYER_MIN_Y.get();
        Integer runtimeNativeMinY = LayeredGeneratorData.CURRENT_NETHER_NATIVE_MIN_Y.get();
        Integer runtimeNativeHeight = LayeredGeneratorData.CURRENT_NETHER_NATIVE_HEIGHT.get();
        int netherLayerMinY = runtimeLayerMinY != null ? runtimeLayerMinY : TectonicLayersConfig.tectonicMinY();
        int nativeNetherMinY = runtimeNativeMinY != null ? runtimeNativeMinY : 0;
        int nativeNetherHeight = runtimeNativeHeight != null ? runtimeNativeHeight : 128;
        // The upper band starts one block above the configured overworld top.
        int endFloor = TectonicLayersConfig.overworldMaxY() + 1;
        int blendZone = 16;

        var lowerStemKey = TectonicLayersMod.configuredBelowStemOrNull();
        var upperStemKey = TectonicLayersMod.configuredAboveStemOrNull();

        // The lower band is checked first, so it wins wherever its blend zone overlaps the upper
        // band.
        if (lowerStemKey != null && y < netherCeiling - blendZone) {
            return tectonic$lowerBandFunction(lowerStemKey).compute(new ShiftedContext(context, mapNetherY(y, netherLayerMinY, netherCeiling, nativeNetherMinY, nativeNetherHeight)));
        }
        // Linear blend between the lower band and the overworld around the nether ceiling
        if (lowerStemKey != null && y < netherCeiling + blendZone) {
            double lowerValue = tectonic$lowerBandFunction(lowerStemKey).compute(new ShiftedContext(context, mapNetherY(y, netherLayerMinY, netherCeiling, nativeNetherMinY, nativeNetherHeight)));
            double overworldValue = overworld.compute(context);
            // The weight runs from 0 at netherCeiling - 16 to 31/32 at netherCeiling + 15. At
            // netherCeiling itself the two functions are mixed half and half.
            double weight = (y - (netherCeiling - blendZone)) / (double) (blendZone * 2);
            return lowerValue * (1.0D - weight) + overworldValue * weight;
        }
        if (upperStemKey != null && y >= endFloor + blendZone) {
            // The upper band sees Y relative to endFloor, so endFloor is its Y 0.
            return tectonic$upperBandFunction(upperStemKey).compute(new ShiftedContext(context, y - endFloor));
        }
        // Linear blend from the overworld into the upper band just above the end floor
        if (upperStemKey != null && y >= endFloor) {
            double overworldValue = overworld.compute(context);
            double upperValue = tectonic$upperBandFunction(upperStemKey).compute(new ShiftedContext(context, y - endFloor));
            // The weight runs 0 to 15/16 across the 16 blocks above endFloor.
            double weight = (double) (y - endFloor) / (double) blendZone;
            return overworldValue * (1.0D - weight) + upperValue * weight;
        }
        return overworld.compute(context);
    }

    /**
     * Evaluates point by point through compute, so every value gets the same band choice.
     */
    public void fillArray(double[] array, DensityFunction.ContextProvider contextProvider) {
        for (int i = 0; i < array.length; ++i) {
            array[i] = compute(contextProvider.forIndex(i));
        }
    }

    @Override
    public DensityFunction mapAll(DensityFunction.Visitor visitor) {
        // All three children are mapped so that visitors reach each of them.
        return new YConditional(overworld.mapAll(visitor), end.mapAll(visitor), nether.mapAll(visitor));
    }

    @Override
    public double minValue() {
        // The blends are convex mixes with weight in [0, 1], so the bounds across all three
        // children cover every output.
        return Math.min(overworld.minValue(), Math.min(end.minValue(), nether.minValue()));
    }

    @Override
    public double maxValue() {
        return Math.max(overworld.maxValue(), Math.max(end.maxValue(), nether.maxValue()));
    }

    public KeyDispatchDataCodec<? extends DensityFunction> codec() {
        return KeyDispatchDataCodec.of(CODEC);
    }

    public static NoiseRouter wrapRouter(NoiseRouter overworld, NoiseRouter end, NoiseRouter nether) {
        // Every slot is a DensityFunction, so swapped positions still compile. Each wrapper must
        // sit in the slot of the getter it wraps. The second router is the upper band's and the
        // third the lower band's, by position and not by stem.
        return new NoiseRouter(
                new YConditional(overworld.barrierNoise(), end.barrierNoise(), nether.barrierNoise()),
                new YConditional(overworld.fluidLevelFloodednessNoise(), end.fluidLevelFloodednessNoise(), nether.fluidLevelFloodednessNoise()),
                new YConditional(overworld.fluidLevelSpreadNoise(), end.fluidLevelSpreadNoise(), nether.fluidLevelSpreadNoise()),
                new YConditional(overworld.lavaNoise(), end.lavaNoise(), nether.lavaNoise()),
                new YConditional(overworld.temperature(), end.temperature(), nether.temperature()),
                new YConditional(overworld.vegetation(), end.vegetation(), nether.vegetation()),
                new YConditional(overworld.continents(), end.continents(), nether.continents()),
                new YConditional(overworld.erosion(), end.erosion(), nether.erosion()),
                new YConditional(overworld.depth(), end.depth(), nether.depth()),
                new YConditional(overworld.ridges(), end.ridges(), nether.ridges()),
                new YConditional(overworld.initialDensityWithoutJaggedness(), end.initialDensityWithoutJaggedness(), nether.initialDensityWithoutJaggedness()),
                new YConditional(overworld.finalDensity(), end.finalDensity(), nether.finalDensity()),
                new YConditional(overworld.veinToggle(), end.veinToggle(), nether.veinToggle()),
                new YConditional(overworld.veinRidged(), end.veinRidged(), nether.veinRidged()),
                new YConditional(overworld.veinGap(), end.veinGap(), nether.veinGap())
        );
    }

    // Scales a Y inside the nether layer onto the native nether height range.
    private static int mapNetherY(int y, int netherLayerMinY, int netherCeiling, int nativeNetherMinY, int nativeNetherHeight) {
        // Keeps the divisor at least 1 when netherCeiling is at or below netherLayerMinY.
        int layerHeight = Math.max(1, netherCeiling - netherLayerMinY);
        double scaled = (y - netherLayerMinY) / (double) layerHeight;
        // The clamp pins Ys outside the layer to the native ends. With a layer of -256..0 and
        // native 0..127, y -128 maps to 64.
        return nativeNetherMinY + (int) Math.round(Mth.clamp(scaled, 0.0D, 1.0D) * Math.max(0, nativeNetherHeight - 1));
    }

    private DensityFunction tectonic$lowerBandFunction(ResourceKey<LevelStem> stemKey) {
        // wrapRouter puts the lower band's router in the nether slot whatever its stem, so an End
        // below the overworld is read from there too.
        return nether;
    }

    private DensityFunction tectonic$upperBandFunction(ResourceKey<LevelStem> stemKey) {
        // The upper band's router sits in the end slot whatever its stem.
        return end;
    }
}
