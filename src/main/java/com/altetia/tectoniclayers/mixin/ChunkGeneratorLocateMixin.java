/*
 * Runs at the head of ChunkGenerator.findNearestMapStructure, before vanilla does any searching.
 * For a LayeredChunkGenerator searching in the overworld, it asks TectonicLayersMod for a
 * stacked-layer match using the same structures, origin, radius and skip flag. If that lookup
 * returns a result, the injection sets it as the return value, which cancels the vanilla search.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.worldgen.LayeredChunkGenerator;
import com.mojang.datafixers.util.Pair;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Inserts stacked-layer structures into {@code /locate structure} results when locating
 * from the overworld. If the stacked lookup finds nothing, vanilla's search runs as usual.
 */
@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorLocateMixin {

    /**
     * With require = 0, the mixin still applies if this target is not found. With cancellable =
     * true, setting a return value on cir ends the method before vanilla code runs.
     */
    @Inject(
            method = "findNearestMapStructure",
            at = @At("HEAD"),
            cancellable = true,
            require = 0
    )
    private void tectonic$stackedFindNearestMapStructure(ServerLevel level, HolderSet<Structure> structures,
                                                         BlockPos pos, int searchRadius,
                                                         boolean skipKnownStructures,
                                                         CallbackInfoReturnable<Pair<BlockPos, Holder<Structure>>> cir) {
        // The cast through Object is needed because the mixin class does not itself extend
        // LayeredChunkGenerator. Any other generator or dimension returns here and leaves the
        // vanilla search untouched.
        if (!((Object) this instanceof LayeredChunkGenerator) || level.dimension() != Level.OVERWORLD) {
            return;
        }
        Pair<BlockPos, Holder<Structure>> result = TectonicLayersMod.locateStackedForVanilla(level, structures, pos, searchRadius, skipKnownStructures);
        // A null result leaves cir untouched, so vanilla then searches with the same arguments.
        if (result != null) {
            cir.setReturnValue(result);
        }
    }
}
