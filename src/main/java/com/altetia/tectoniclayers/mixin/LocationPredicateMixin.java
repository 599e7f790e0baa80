/*
 * Lets advancement location checks treat an Overworld position inside the stacked Nether or End
 * band as being in that dimension. It swaps only the dimension read inside
 * LocationPredicate.matches, so the rest of the predicate still runs normally.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;

import java.util.Optional;

import net.minecraft.advancements.critereon.LocationPredicate;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

@Mixin(LocationPredicate.class)
public abstract class LocationPredicateMixin {
    @Redirect(
        method = "matches(Lnet/minecraft/server/level/ServerLevel;DDD)Z",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/server/level/ServerLevel;dimension()Lnet/minecraft/resources/ResourceKey;"
        )
    )
    private ResourceKey<Level> tectoniclayers$aliasStackedDimensionForAdvancements(ServerLevel level, ServerLevel contextLevel, double x, double y, double z) {
        ResourceKey<Level> real = level.dimension();
        if (real != Level.OVERWORLD) return real;

        LocationPredicate self = (LocationPredicate) (Object) this;
        Optional<ResourceKey<Level>> expected = self.dimension();
        // A predicate naming no dimension keeps the real key.
        if (expected.isEmpty()) return real;

        // Flooring before the cast maps Y -0.5 to block -1, where a plain cast would give 0.
        int blockY = (int) Math.floor(y);
        if (expected.get() == TectonicLayersMod.getNetherDimensionKey() && TectonicLayersMod.isBlockYInStemBand(blockY, LevelStem.NETHER)) {
            return expected.get();
        }
        if (expected.get() == TectonicLayersMod.getEndDimensionKey() && TectonicLayersMod.isBlockYInStemBand(blockY, LevelStem.END)) {
            return expected.get();
        }
        return real;
    }
}
