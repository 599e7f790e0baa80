/*
 * A noise-based chunk generator that carries one biome source and one noise-settings holder for
 * each of the overworld, Nether and End layers. The superclass receives a LayeredBiomeSource
 * wrapping all three biome sources, together with the overworld settings. The raw sources and the
 * Nether and End settings are kept in fields and exposed through getters. CODEC reads and writes
 * all six values so the extra layers are stored with the generator.
 */
package com.altetia.tectoniclayers.worldgen;

import com.mojang.datafixers.util.Function6;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

public class LayeredChunkGenerator extends NoiseBasedChunkGenerator {
    /**
     * The six codec fields map in order to the six constructor parameters, and the Function6 cast
     * fixes the parameter types for the constructor reference. biome_source is written from
     * overworldBiomeSource(), not from the wrapping source the superclass holds, so decoding
     * builds a fresh LayeredBiomeSource instead of nesting one wrapper inside another.
     */
    public static final MapCodec<LayeredChunkGenerator> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    BiomeSource.CODEC.fieldOf("biome_source")
                            .forGetter(LayeredChunkGenerator::overworldBiomeSource),
                    NoiseGeneratorSettings.CODEC.fieldOf("settings")
                            .forGetter(NoiseBasedChunkGenerator::generatorSettings),
                    BiomeSource.CODEC.fieldOf("nether_biome_source")
                            .forGetter(LayeredChunkGenerator::netherBiomeSource),
                    NoiseGeneratorSettings.CODEC.fieldOf("nether_settings")
                            .forGetter(LayeredChunkGenerator::netherSettings),
                    BiomeSource.CODEC.fieldOf("end_biome_source")
                            .forGetter(LayeredChunkGenerator::endBiomeSource),
                    NoiseGeneratorSettings.CODEC.fieldOf("end_settings")
                            .forGetter(LayeredChunkGenerator::endSettings)
            ).apply(instance, instance.stable(
                    (Function6<BiomeSource, Holder<NoiseGeneratorSettings>, BiomeSource, Holder<NoiseGeneratorSettings>,
                            BiomeSource, Holder<NoiseGeneratorSettings>, LayeredChunkGenerator>) LayeredChunkGenerator::new))
    );

    // Store the individual biome sources for later access
    private final BiomeSource overworldBiomeSource;
    private final BiomeSource netherBiomeSource;
    private final BiomeSource endBiomeSource;
    /**
     * In this class the Nether and End settings are only stored and returned, which the codec
     * needs in order to write them back out.
     */
    private final Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> netherSettings;
    private final Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> endSettings;

    public LayeredChunkGenerator(BiomeSource overworldBiomeSource,
                                 Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> overworldSettings,
                                 BiomeSource netherBiomeSource,
                                 Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> netherSettings,
                                 BiomeSource endBiomeSource,
                                 Holder<net.minecraft.world.level.levelgen.NoiseGeneratorSettings> endSettings) {
        // overworldSettings is handed only to the superclass and is read back through
        // generatorSettings() when encoding.
        super(new LayeredBiomeSource(
                overworldBiomeSource, netherBiomeSource, endBiomeSource
        ), overworldSettings);
        // The unwrapped sources are kept because the superclass's biome source is now the
        // LayeredBiomeSource wrapper.
        this.overworldBiomeSource = overworldBiomeSource;
        this.netherBiomeSource = netherBiomeSource;
        this.endBiomeSource = endBiomeSource;
        this.netherSettings = netherSettings;
        this.endSettings = endSettings;
    }

    @Override
    protected MapCodec<? extends net.minecraft.world.level.chunk.ChunkGenerator> codec() {
        return CODEC;
    }

    public BiomeSource overworldBiomeSource() {
        return this.overworldBiomeSource;
    }

    public BiomeSource netherBiomeSource() {
        return this.netherBiomeSource;
    }

    public BiomeSource endBiomeSource() {
        return this.endBiomeSource;
    }

    public Holder<NoiseGeneratorSettings> netherSettings() {
        return this.netherSettings;
    }

    public Holder<NoiseGeneratorSettings> endSettings() {
        return this.endSettings;
    }

}
