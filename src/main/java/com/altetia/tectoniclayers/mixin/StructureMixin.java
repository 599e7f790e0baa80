/*
 * Moves structures whose biomes belong to a layered generator's Nether or End biome source up or
 * down to that layer's height band. Before generate runs, its biome source argument is wrapped so
 * that biome lookups are moved by the layer offset while the delegate's possible biomes stay the
 * same. After generate returns, the start box and every piece box are moved by that offset. Both
 * steps pick the layer with the same scan over the structure's biome set. Other generators and
 * structures matching neither layer pass through unchanged.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersConfig;
import com.altetia.tectoniclayers.worldgen.LayeredChunkGenerator;
import com.mojang.serialization.MapCodec;

import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyVariable;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Desplaza en Y las estructuras de biomas Nether/End generadas por un {@link LayeredChunkGenerator}
 * hacia la capa correspondiente.
 */
@Mixin(Structure.class)
public abstract class StructureMixin {

    /**
     * Shadow of the structure's own biome set, which both injections scan to pick a layer.
     */
    @Shadow
    public abstract HolderSet<Biome> biomes();

    /**
     * Wrap del primer {@code BiomeSource} por layer (Nether/End) según los biomas de la estructura.
     * Preserva {@code possibleBiomes()} del delegate.
     */
    @ModifyVariable(
            method = "generate",
            at = @At("HEAD"),
            argsOnly = true,
            ordinal = 0
    )
    private BiomeSource tectonic$wrapBiomeSourceForGeneration(
            BiomeSource biomeSource,
            RegistryAccess registryAccess,
            ChunkGenerator chunkGenerator,
            BiomeSource biomeSourceArg,
            RandomState randomState,
            StructureTemplateManager structureTemplateManager,
            long seed,
            ChunkPos chunkPos,
            int references,
            LevelHeightAccessor level,
            Predicate<Holder<Biome>> allowedBiomes) {

        // The first parameter is the value being replaced. The rest mirror the arguments of
        // generate, so biomeSourceArg is the same object. Only layered generators get a wrapper.
        if (!(chunkGenerator instanceof LayeredChunkGenerator layered)) {
            return biomeSource;
        }

        // The first biome in the structure's set found in either layer decides. Each biome is
        // tested against the Nether before the End, so a biome listed in both counts as Nether.
        boolean isNether = false;
        boolean isEnd = false;
        for (Holder<Biome> biome : this.biomes()) {
            if (layered.netherBiomeSource().possibleBiomes().contains(biome)) {
                isNether = true;
                break;
            }
            if (layered.endBiomeSource().possibleBiomes().contains(biome)) {
                isEnd = true;
                break;
            }
        }

        // Nether structures use the configured tectonic minimum Y as their offset. End structures
        // use the block just above the overworld top, for example 320 when overworldMaxY is 319.
        if (isNether) {
            return new ShiftedBiomeSource(biomeSource, TectonicLayersConfig.tectonicMinY());
        }
        if (isEnd) {
            return new ShiftedBiomeSource(biomeSource, TectonicLayersConfig.overworldMaxY() + 1);
        }

        return biomeSource;
    }

    @Inject(method = "generate", at = @At("RETURN"), cancellable = true)
    private void tectonic$shiftStructureStart(
            RegistryAccess registryAccess,
            ChunkGenerator chunkGenerator,
            BiomeSource biomeSource,
            RandomState randomState,
            StructureTemplateManager structureTemplateManager,
            long seed,
            ChunkPos chunkPos,
            int references,
            LevelHeightAccessor level,
            Predicate<Holder<Biome>> allowedBiomes,
            CallbackInfoReturnable<StructureStart> cir) {

        // An invalid start is returned as it is, so only real placements get moved.
        StructureStart start = cir.getReturnValue();
        if (start == null || !start.isValid()) {
            return;
        }

        if (!(chunkGenerator instanceof LayeredChunkGenerator layered)) {
            return;
        }

        // Same scan as in the wrapper above; the two must stay in step so that biome checks during
        // generation and the final placement use one offset.
        boolean isNether = false;
        boolean isEnd = false;
        for (Holder<Biome> biome : this.biomes()) {
            if (layered.netherBiomeSource().possibleBiomes().contains(biome)) {
                isNether = true;
                break;
            }
            if (layered.endBiomeSource().possibleBiomes().contains(biome)) {
                isEnd = true;
                break;
            }
        }

        // An offset of 0 means neither layer matched, and the boxes are left where they are.
        int offsetY = 0;
        if (isNether) {
            offsetY = TectonicLayersConfig.tectonicMinY();
        } else if (isEnd) {
            offsetY = TectonicLayersConfig.overworldMaxY() + 1;
        }

        // The start's box is moved first: a box not yet cached is built from the pieces, which
        // must not have moved yet.
        if (offsetY != 0) {
            start.getBoundingBox().move(0, offsetY, 0);
            for (StructurePiece piece : start.getPieces()) {
                piece.getBoundingBox().move(0, offsetY, 0);
            }
        }
    }

    /**
     * Biome source handed to generate in place of the real one. It reports the delegate's biomes
     * and answers each lookup from the delegate at a Y moved by the layer offset.
     */
    private static class ShiftedBiomeSource extends BiomeSource {
        private final BiomeSource delegate;
        private final int offsetY;

        public ShiftedBiomeSource(BiomeSource delegate, int offsetY) {
            this.delegate = delegate;
            this.offsetY = offsetY;
        }

        @Override
        protected MapCodec<? extends BiomeSource> codec() {
            return null;
        }

        @Override
        protected Stream<Holder<Biome>> collectPossibleBiomes() {
            // Possible biomes come straight from the delegate, so filtering against the
            // structure's biome set gives the same result as without the wrapper.
            return delegate.possibleBiomes().stream();
        }

        @Override
        public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) {
            // Noise biome coordinates are in 4-block quart units, so the block offset is shifted
            // right by 2. An offset of -128 moves the lookup by -32 quarts, and a negative offset
            // not divisible by 4 rounds down.
            return delegate.getNoiseBiome(x, y + (offsetY >> 2), z, sampler);
        }
    }
}
