/*
 * Gives a setter for the generator's final settings field, @Mutable lifting the final flag, so an
 * existing generator's noise settings holder can be replaced.
 */
package com.altetia.tectoniclayers.mixin;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NoiseBasedChunkGenerator.class)
public interface NoiseBasedChunkGeneratorAccessor {
    @Mutable
    @Accessor("settings")
    void setSettings(Holder<NoiseGeneratorSettings> settings);
}
