// Stand-in for the host's net.minecraft.world.level.biome.MultiNoiseBiomeSource (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.biome;

import com.mojang.serialization.MapCodec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.core.Holder;

// Answers the biome whose climate point lies nearest to the sampled climate.
public class MultiNoiseBiomeSource extends BiomeSource {
    public static final MapCodec<MultiNoiseBiomeSource> CODEC = new MapCodec<>() {
        @Override
        public List<String> keys() {
            return List.of("biomes");
        }
    };

    private final Map<Climate.ParameterPoint, Holder<Biome>> biomes;

    public MultiNoiseBiomeSource(Map<Climate.ParameterPoint, Holder<Biome>> biomes) {
        if (biomes.isEmpty()) {
            throw new IllegalArgumentException("MultiNoiseBiomeSource needs at least one biome");
        }
        this.biomes = new LinkedHashMap<>(biomes);
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        return CODEC;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        return biomes.values().stream();
    }

    // Without a sampler the first biome is answered.
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        if (sampler == null) {
            return biomes.values().iterator().next();
        }
        Climate.ParameterPoint target = sampler.sample(x, y, z);
        Holder<Biome> best = null;
        double bestDistance = Double.MAX_VALUE;
        for (Map.Entry<Climate.ParameterPoint, Holder<Biome>> entry : biomes.entrySet()) {
            // Each biome is a single point here, the nearest by squared distance wins and ties
            // keep the earlier entry; the game's source matches parameter ranges with a tree
            // search.
            double distance = entry.getKey().distanceSquared(target);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = entry.getValue();
            }
        }
        return best;
    }
}
