/*
 * Exposes a setter for a structure start's cached bounding box; mixed into StructureStart, it lets
 * code cast a start to this interface and replace that box.
 */
package com.altetia.tectoniclayers.mixin;

import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Permite reemplazar el {@code cachedBoundingBox} de un {@code StructureStart}.
 */
@Mixin(StructureStart.class)
public interface StructureStartAccessor {

    @Accessor("cachedBoundingBox")
    void tectoniclayers$setCachedBoundingBox(BoundingBox bb);
}
