/*
 * Sends biome lookups at positions in the stacked Nether or End band to that dimension's biome
 * source, so those bands get their own biomes; everywhere else this source answers as usual.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiNoiseBiomeSource.class)
public class MultiNoiseBiomeSourceMixin {
    @Inject(method = "getNoiseBiome", at = @At("HEAD"), cancellable = true)
    private void tectoniclayers$getNoiseBiome(int x, int y, int z, Climate.Sampler sampler, CallbackInfoReturnable<Holder<Biome>> cir) {
        // Biome (quart) Y to block Y
        int blockY = y << 2;

        // Quart Y 64 becomes block Y 256; the unchanged quart coordinates are handed to the
        // delegate source.
        if (TectonicLayersMod.stackedBandForBlockY(blockY) == TectonicLayersMod.StackedBand.NETHER) {
            BiomeSource nether = TectonicLayersMod.getNetherBiomeSource();
            // Skipping a source that is this object stops it calling back into this same hook
            // forever; a missing source keeps the normal lookup.
            if (nether != null && nether != ((Object) this)) {
                cir.setReturnValue(nether.getNoiseBiome(x, y, z, sampler));
            }
        } else if (TectonicLayersMod.stackedBandForBlockY(blockY) == TectonicLayersMod.StackedBand.END) {
            BiomeSource end = TectonicLayersMod.getEndBiomeSource();
            if (end != null && end != ((Object) this)) {
                cir.setReturnValue(end.getNoiseBiome(x, y, z, sampler));
            }
        }
    }
}
