/*
 * Hooks the return of EndCrystal.hurt. When a server-side overworld crystal has been removed by
 * the hit, every live ender dragon the mod tracks is notified through onCrystalDestroyed, with the
 * crystal's block position and the damage source.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EndCrystal.class)
public class EndCrystalMixin {
    /**
     * Running at RETURN lets the check see whether the damage has already removed the crystal.
     */
    @Inject(method = "hurt", at = @At("RETURN"))
    private void tectonic$onCrystalDestroyed(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        EndCrystal crystal = (EndCrystal)(Object)this;
        Level level = crystal.level();
        // A crystal that is removed after hurt returns counts as destroyed. Client-side copies and
        // crystals in other dimensions do nothing here.
        if (!level.isClientSide && level.dimension() == Level.OVERWORLD && crystal.isRemoved()) {
            // Fan out to all registered ender dragons in case there are more than 1
            for (EnderDragon dragon : TectonicLayersMod.getActiveDragons()) {
                // Null or dead entries in the tracked dragon collection are skipped.
                if (dragon != null && dragon.isAlive()) {
                    dragon.onCrystalDestroyed(crystal, crystal.blockPosition(), source);
                }
            }
        }
    }
}
