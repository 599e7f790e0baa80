/*
 * When the optional Iris shader mod is present, replaces the dimension it reports with a
 * stacked-band id whenever the helper supplies one.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.client.IrisStackedDimensionHelper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.Iris", remap = false)
public abstract class IrisDimensionMixin {
    /**
     * require = 0 lets the mod run without Iris; a null id leaves Iris's own answer.
     */
    @Inject(method = "getCurrentDimension", at = @At("HEAD"), cancellable = true, require = 0)
    private static void tectoniclayers$stackedShaderDimension(CallbackInfoReturnable<Object> cir) {
        Object dimensionId = IrisStackedDimensionHelper.currentStackedDimensionId();
        if (dimensionId != null) {
            cir.setReturnValue(dimensionId);
        }
    }
}
