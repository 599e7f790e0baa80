/*
 * Gives setters for the final height and minY of NoiseSettings, letting code change a settings
 * object's vertical range after it is built.
 */
package com.altetia.tectoniclayers.mixin;

import net.minecraft.world.level.levelgen.NoiseSettings;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(NoiseSettings.class)
public interface NoiseSettingsAccessor {
    @Mutable
    @Accessor("height")
    void setHeight(int height);

    @Mutable
    @Accessor("minY")
    void setMinY(int minY);
}
