// Stand-in for the host's net.minecraft.world.level.biome.FeatureSorter (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.biome;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.ToIntFunction;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class FeatureSorter {
    // Per step, every feature of the given biomes once, in order of first appearance (biome
    // order, then the biome's own order). The flag is accepted and not used here.
    public static <T> List<StepFeatureData> buildFeaturesPerStep(List<T> biomes,
            Function<T, List<HolderSet<PlacedFeature>>> featuresOf, boolean tryReduce) {
        List<Set<PlacedFeature>> perStep = new ArrayList<>();
        for (T biome : biomes) {
            List<HolderSet<PlacedFeature>> steps = featuresOf.apply(biome);
            for (int step = 0; step < steps.size(); step++) {
                while (perStep.size() <= step) {
                    perStep.add(new LinkedHashSet<>());
                }
                for (Holder<PlacedFeature> feature : steps.get(step)) {
                    perStep.get(step).add(feature.value());
                }
            }
        }
        List<StepFeatureData> result = new ArrayList<>();
        for (Set<PlacedFeature> features : perStep) {
            List<PlacedFeature> list = List.copyOf(features);
            Map<PlacedFeature, Integer> index = new HashMap<>();
            for (int i = 0; i < list.size(); i++) {
                index.put(list.get(i), i);
            }
            result.add(new StepFeatureData(list, feature -> {
                Integer i = index.get(feature);
                if (i == null) {
                    throw new IllegalArgumentException("Feature not in this step: " + feature);
                }
                return i;
            }));
        }
        return result;
    }

    public record StepFeatureData(List<PlacedFeature> features, ToIntFunction<PlacedFeature> indexMapping) {
    }
}
