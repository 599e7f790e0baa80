/*
 * Gives write access to DimensionType's final minY, height and logicalHeight fields. @Mutable
 * removes the final modifier so an existing dimension type's vertical range can be rewritten in
 * place.
 */
package com.altetia.tectoniclayers.mixin;

import net.minecraft.world.level.dimension.DimensionType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(DimensionType.class)
public interface DimensionTypeAccessor {
    @Mutable
    @Accessor("minY")
    void setMinY(int minY);

    @Mutable
    @Accessor("height")
    void setHeight(int height);

    @Mutable
    @Accessor("logicalHeight")
    void setLogicalHeight(int logicalHeight);
}
