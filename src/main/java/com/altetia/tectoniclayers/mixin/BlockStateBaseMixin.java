package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(BlockBehaviour.BlockStateBase.class)
public abstract class BlockStateBaseMixin {

    /**
     * Fazer os blocos transparentes à skylight nas faixas empilhadas e na faixa do End
     */
    @Inject(method = "getLightBlock", at = @At("HEAD"), cancellable = true)
    private void tectoniclayers$transparentEndBlocks(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Integer> cir) {
        try {
            // The level argument is ignored. Only the Y coordinate decides, and a null position
            // keeps vanilla behaviour.
            if (pos != null && (TectonicLayersMod.shouldPropagateStackedSkyLight(pos.getY()) || 
                               TectonicLayersMod.stackedBandForBlockY(pos.getY()) == TectonicLayersMod.StackedBand.END)) {
                // A light block of 0 means the block does not dim light passing through it. The
                // vanilla method is then skipped.
                cir.setReturnValue(0);
            }
        } catch (Exception e) {
            // Continue with original behavior if anything fails
        }
    }

    /**
     * SkyLight passar através de cada bloco nas faixas empilhadas e na faixa do End.
     */
    @Inject(method = "propagatesSkylightDown", at = @At("HEAD"), cancellable = true)
    private void tectoniclayers$propagateSkylightDown(BlockGetter level, BlockPos pos, CallbackInfoReturnable<Boolean> cir) {
        try {
            if (pos != null && (TectonicLayersMod.shouldPropagateStackedSkyLight(pos.getY()) || 
                               TectonicLayersMod.stackedBandForBlockY(pos.getY()) == TectonicLayersMod.StackedBand.END)) {
                cir.setReturnValue(true);
            }
        } catch (Exception e) {
            // Continue with original behavior if anything fails
        }
    }

    /**
     * Sem forma de oclusão para os blocos na faixa do End
     */
    @Inject(method = "getOcclusionShape", at = @At("HEAD"), cancellable = true)
    private void tectoniclayers$noOcclusionShape(BlockGetter level, BlockPos pos, CallbackInfoReturnable<VoxelShape> cir) {
        try {
            // Occlusion is removed only in the End band. The other stacked bands pass skylight but
            // keep their normal occlusion.
            if (pos != null && TectonicLayersMod.stackedBandForBlockY(pos.getY()) == TectonicLayersMod.StackedBand.END) {
                // An empty shape means neighbouring faces are never culled against these blocks,
                // so all faces are rendered.
                cir.setReturnValue(Shapes.empty());
            }
        } catch (Exception e) {
            // Continue with original behavior if anything fails
        }
    }

    /**
     * Impedir a ocultação de face nos blocos na faixa do End
     */
    @Inject(method = "getFaceOcclusionShape", at = @At("HEAD"), cancellable = true)
    private void tectoniclayers$noFaceOcclusionShape(BlockGetter level, BlockPos pos, Direction direction, CallbackInfoReturnable<VoxelShape> cir) {
        try {
            if (pos != null && TectonicLayersMod.stackedBandForBlockY(pos.getY()) == TectonicLayersMod.StackedBand.END) {
                cir.setReturnValue(Shapes.empty());
            }
        } catch (Exception e) {
            // Continue with original behavior if anything fails
        }
    }
}
