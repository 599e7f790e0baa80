// Stand-in for the host's net.minecraft.world.level.biome.BiomeSource (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.Holder;

public abstract class BiomeSource implements BiomeResolver {
    // Dispatches on the source's type; nothing is decoded here.
    public static final Codec<BiomeSource> CODEC = new Codec<>() {
        @Override
        public String toString() {
            return "BiomeSource";
        }
    };

    protected BiomeSource() {
    }

    protected abstract MapCodec<? extends BiomeSource> codec();

    protected abstract Stream<Holder<Biome>> collectPossibleBiomes();

    // Every biome this source can answer, without repeats, in the order the subclass streams them.
    public Set<Holder<Biome>> possibleBiomes() {
        Set<Holder<Biome>> biomes = collectPossibleBiomes().collect(Collectors.toCollection(LinkedHashSet::new));
        return Collections.unmodifiableSet(biomes);
    }

    @Override
    public abstract Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
