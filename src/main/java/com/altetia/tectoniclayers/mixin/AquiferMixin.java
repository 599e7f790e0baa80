/*
 * Swaps the first FluidPicker argument of Aquifer.create for a wrapper that asks the original
 * picker first. When a Nether layer exists, the wrapper returns air instead of water for any y
 * from the configured tectonic minimum up to the Nether threshold. All other results pass through
 * unchanged.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersConfig;
import com.altetia.tectoniclayers.TectonicLayersMod;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Aquifer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(Aquifer.class)
public interface AquiferMixin {
    @ModifyVariable(method = "create", at = @At("HEAD"), argsOnly = true, ordinal = 0)
    private static Aquifer.FluidPicker tectoniclayers$wrapGlobalFluidPicker(Aquifer.FluidPicker originalPicker) {
        return (x, y, z) -> {
            Aquifer.FluidStatus status = originalPicker.computeFluid(x, y, z);

            // This is checked on every pick, not once when the wrapper is made.
            if (!TectonicLayersMod.hasNetherLayer()) {
                return status;
            }
            int threshold = TectonicLayersMod.effectiveNetherLayerThresholdY(null);
            int netherMinY = TectonicLayersConfig.tectonicMinY();

            // Dentro da camada do Nether, a água do aquífero global vira ar.
            if (y <= threshold && y >= netherMinY) {
                BlockState state = status.at(y);
                if (state != null && state.is(Blocks.WATER)) {
                    // For example, with a threshold of 0 and a minimum of -64, water picked at y =
                    // -30 becomes air, while water at y = 10 is kept.
                    return new Aquifer.FluidStatus(y, Blocks.AIR.defaultBlockState());
                }
            }

            return status;
        };
    }
}
