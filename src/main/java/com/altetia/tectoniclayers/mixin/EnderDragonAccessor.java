/*
 * Gives read access to EnderDragon's private nearestCrystal field through a Mixin accessor, so mod
 * code can see which end crystal the dragon currently tracks.
 */
package com.altetia.tectoniclayers.mixin;

import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(EnderDragon.class)
public interface EnderDragonAccessor {
    @Accessor("nearestCrystal")
    EndCrystal tectonic$getNearestCrystal();
}
