/*
 * Chooses a biome for each noise position by vertical band. Positions whose block Y falls in the
 * Nether or End band are sent to the biome source of the Nether or End level stem, looked up
 * through the mod's registry access. If that lookup fails, they fall back to the matching source
 * given to the constructor. All other heights use the overworld source. The possible-biome set is
 * the union of the three sources given to the constructor.
 */
package com.altetia.tectoniclayers.worldgen;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.mojang.serialization.MapCodec;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.dimension.LevelStem;

public class LayeredBiomeSource extends BiomeSource {
    private final BiomeSource overworld;
    private final BiomeSource nether;
    private final BiomeSource end;

    public LayeredBiomeSource(BiomeSource overworld, BiomeSource nether, BiomeSource end) {
        this.overworld = overworld;
        this.nether = nether;
        this.end = end;
    }

    @Override
    protected MapCodec<? extends BiomeSource> codec() {
        // No codec is provided for this biome source
        return null;
    }

    @Override
    protected Stream<Holder<Biome>> collectPossibleBiomes() {
        // A HashSet keeps each biome holder once, even when it appears in more than one source.
        Set<Holder<Biome>> merged = new HashSet<>();
        this.overworld.possibleBiomes().forEach(merged::add);
        this.nether.possibleBiomes().forEach(merged::add);
        this.end.possibleBiomes().forEach(merged::add);
        return merged.stream();
    }

    /**
     * Noise coordinates arrive in quart units of four blocks, so a quart y of 20 becomes block Y
     * 80 before the band check.
     */
    @Override
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
        // Quart position to block position
        int worldY = y << 2;

        // The registry stem's source is called with the original quart x, y and z, not remapped to
        // that dimension's height range.
        if (TectonicLayersMod.stackedBandForBlockY(worldY) == TectonicLayersMod.StackedBand.NETHER) {
            BiomeSource realSrc = null;
            RegistryAccess access = TectonicLayersMod.getRegistryAccess();
            if (access != null) {
                Registry<LevelStem> stemReg = access.registry(Registries.LEVEL_STEM).orElse(null);
                if (stemReg != null) {
                    LevelStem netherStem = stemReg.get(LevelStem.NETHER);
                    if (netherStem != null) {
                        realSrc = netherStem.generator().getBiomeSource();
                    }
                }
            }
            if (realSrc != null) {
                return realSrc.getNoiseBiome(x, y, z, sampler);
            }
            // Reached when there is no registry access, no LEVEL_STEM registry, or no Nether stem
            // in it.
            return this.nether.getNoiseBiome(x, y, z, sampler);
        }
        if (TectonicLayersMod.stackedBandForBlockY(worldY) == TectonicLayersMod.StackedBand.END) {
            BiomeSource realSrc = null;
            RegistryAccess access = TectonicLayersMod.getRegistryAccess();
            if (access != null) {
                Registry<LevelStem> stemReg = access.registry(Registries.LEVEL_STEM).orElse(null);
                if (stemReg != null) {
                    LevelStem endStem = stemReg.get(LevelStem.END);
                    if (endStem != null) {
                        realSrc = endStem.generator().getBiomeSource();
                    }
                }
            }
            if (realSrc != null) {
                return realSrc.getNoiseBiome(x, y, z, sampler);
            }
            return this.end.getNoiseBiome(x, y, z, sampler);
        }
        // Any band other than Nether or End falls through to the overworld source.
        return this.overworld.getNoiseBiome(x, y, z, sampler);
    }
}
