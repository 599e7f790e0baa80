/*
 * Wraps the block-state rule of every new NoiseChunk so terrain in the stacked Nether and End
 * bands uses those layers' default blocks. The wrapper asks the original rule first, then finds
 * the band for the block's Y: a null result in a band becomes the band default, and Overworld base
 * stone there is swapped for it. Other bands and blocks pass through unchanged.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.worldgen.LayeredGeneratorData;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;
import net.minecraft.world.level.levelgen.NoiseChunk;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(NoiseChunk.class)
public class NoiseChunkMixin {
    @Mutable
    @Shadow private Aquifer aquifer;

    @Mutable
    @Shadow private NoiseChunk.BlockStateFiller blockStateRule;

    /**
     * <init>* matches every constructor, so no NoiseChunk escapes the wrapper.
     */
    @Inject(method = "<init>*", at = @At("RETURN"))
    private void onInit(CallbackInfo ci) {
        // Captured before the field is replaced; reading the field inside the lambda would call
        // the wrapper itself.
        NoiseChunk.BlockStateFiller originalRule = this.blockStateRule;
        this.blockStateRule = context -> {
            BlockState state = originalRule.calculate(context);
            int y = context.blockY();
            TectonicLayersMod.StackedBand band = TectonicLayersMod.stackedBandForBlockY(y);

            if (state == null) {
                if (band == TectonicLayersMod.StackedBand.NETHER) {
                    return LayeredGeneratorData.CURRENT_NETHER_DEFAULT_BLOCK.get();
                }
                if (band == TectonicLayersMod.StackedBand.END) {
                    return LayeredGeneratorData.CURRENT_END_DEFAULT_BLOCK.get();
                }
                // Outside both bands null is passed on as the original rule gave it.
                return null;
            }

            if (band == TectonicLayersMod.StackedBand.NETHER && isOverworldBaseStone(state)) {
                BlockState netherDefault = LayeredGeneratorData.CURRENT_NETHER_DEFAULT_BLOCK.get();
                // When no default block is set, the original stone is kept.
                return netherDefault != null ? netherDefault : state;
            }

            if (band == TectonicLayersMod.StackedBand.END && isOverworldBaseStone(state)) {
                BlockState endDefault = LayeredGeneratorData.CURRENT_END_DEFAULT_BLOCK.get();
                return endDefault != null ? endDefault : state;
            }

            return state;
        };
    }

    /**
     * Only these eight stone types count as base stone; every other block in a band, ores
     * included, stays as generated.
     */
    private static boolean isOverworldBaseStone(BlockState state) {
        return state.is(Blocks.STONE)
            || state.is(Blocks.DEEPSLATE)
            || state.is(Blocks.TUFF)
            || state.is(Blocks.GRANITE)
            || state.is(Blocks.DIORITE)
            || state.is(Blocks.ANDESITE)
            || state.is(Blocks.CALCITE)
            || state.is(Blocks.DRIPSTONE_BLOCK);
    }
}
