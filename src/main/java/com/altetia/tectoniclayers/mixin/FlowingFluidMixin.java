/*
 * Stops fluid crossing the gaps between stacked bands in the Overworld. At the start of each
 * server fluid tick it checks two 8-block buffers, just above the top of the band below and just
 * below the bottom of the band above; fluid there is removed and the vanilla tick is cancelled so
 * it cannot spread further. The Nether's top comes from its visual maximum, other stems from
 * stackedBandMaxYForStem.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(value = FlowingFluid.class)
public abstract class FlowingFluidMixin {
    @Inject(method = "tick", at = @At("HEAD"), cancellable = true)
    private void tectoniclayers$preventFluidLeaks(Level level, BlockPos blockPos, FluidState state, CallbackInfo ci) {
        if (level.isClientSide() || level.dimension() != Level.OVERWORLD) return;
        // The cast relies on a non-client level being a ServerLevel.
        ServerLevel serverLevel = (ServerLevel) level;
        int y = blockPos.getY();
        ResourceKey<LevelStem> lowerStem = TectonicLayersMod.configuredBelowStemOrNull();
        if (lowerStem != null) {
            int lowerTop = lowerStem == LevelStem.NETHER
                ? TectonicLayersMod.activeNetherVisualMaxY()
                : TectonicLayersMod.stackedBandMaxYForStem(lowerStem, serverLevel);
            // With lowerTop 128 the buffer is Y 129 to 136; Y 128 itself is left alone.
            if (y > lowerTop && y <= lowerTop + 8) {
                // Flag 3 updates neighbours and sends the change to clients. Cancelling the tick
                // stops the fluid from spreading this tick. A waterlogged block keeps its block.
                level.setBlock(blockPos, tectoniclayers$withoutFluid(level.getBlockState(blockPos)), 3);
                // Fizz effect for the removed fluid
                level.levelEvent(1501, blockPos, 0);
                ci.cancel();
                return;
            }
        }
        ResourceKey<LevelStem> upperStem = TectonicLayersMod.configuredAboveStemOrNull();
        if (upperStem != null) {
            int upperBottom = TectonicLayersMod.stackedBandMinYForStem(upperStem, serverLevel);
            // With upperBottom 320 the buffer is Y 312 to 319; here the fluid is removed without
            // the fizz event.
            if (y < upperBottom && y >= upperBottom - 8) {
                level.setBlock(blockPos, tectoniclayers$withoutFluid(level.getBlockState(blockPos)), 3);
                ci.cancel();
            }
        }
    }

    /** A waterlogged block only loses its water; a fluid block becomes air. */
    @Unique
    private static BlockState tectoniclayers$withoutFluid(BlockState state) {
        return state.hasProperty(BlockStateProperties.WATERLOGGED)
            ? state.setValue(BlockStateProperties.WATERLOGGED, false)
            : Blocks.AIR.defaultBlockState();
    }
}
