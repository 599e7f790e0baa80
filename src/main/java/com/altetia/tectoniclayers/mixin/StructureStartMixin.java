/*
 * Sends placement of Nether or End structures in an overworld driven by a layered generator
 * through a level view that maps the native dimension's height range onto its stacked layer. The
 * stem, native biome source, random state and height come from NativeStructureCache, looked up by
 * registry access, stem and world seed. The layer's stacked bounds come from the mod's effective
 * layer values. Every failed lookup hands back the level unchanged.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.worldgen.LayeredChunkGenerator;
import com.altetia.tectoniclayers.worldgen.NativeStructureCache;
import com.altetia.tectoniclayers.worldgen.ShiftedWorldGenLevel;

import java.util.OptionalLong;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Mixin(StructureStart.class)
public abstract class StructureStartMixin {

    /**
     * En el overworld con {@link LayeredChunkGenerator}, si la estructura pertenece al Nether o al End,
     * envuelve el nivel (sin un {@link ShiftedWorldGenLevel} previo) en un {@link ShiftedWorldGenLevel}
     * que mapea el rango nativo de esa dimensión al rango de su capa apilada.
     */
    @ModifyVariable(method = "placeInChunk", at = @At("HEAD"), argsOnly = true, ordinal = 0, require = 0)
    private WorldGenLevel tectonic$wrapStackedStructurePlacement(WorldGenLevel level) {
        // An already shifted level is unwrapped, so the checks and the new wrapper work on the
        // real level and wrappers never nest.
        WorldGenLevel delegate = level instanceof ShiftedWorldGenLevel shifted
                ? shifted.delegate() : level;

        // Any level other than the overworld, or an overworld whose generator is not layered, is
        // left alone.
        if (delegate.getLevel().dimension() != Level.OVERWORLD
                || !(delegate.getLevel().getChunkSource().getGenerator() instanceof LayeredChunkGenerator)) {
            return level;
        }

        // Without a known world seed the native context cannot be looked up, so placement stays as
        // it is.
        OptionalLong worldSeedOpt = TectonicLayersMod.getWorldSeed();
        if (worldSeedOpt.isEmpty()) {
            return level;
        }
        long worldSeed = worldSeedOpt.getAsLong();

        StructureStart self = (StructureStart)(Object)this;
        Structure structure = self.getStructure();

        ResourceKey<LevelStem> stem = NativeStructureCache.stemFor(
                delegate.registryAccess(), worldSeed, structure);
        if (stem == null) {
            return level;
        }

        NativeStructureCache.Ctx ctx = NativeStructureCache.get(delegate.registryAccess(), stem, worldSeed);
        if (ctx == null) {
            return level;
        }
        // Levels that are not server levels pass null to the effective bound lookups.
        ServerLevel serverLevel = delegate.getLevel() instanceof ServerLevel sl ? sl : null;
        int stackedMinY;
        int stackedMaxY;
        // Only Nether and End stems have a stacked band; any other stem keeps the plain level.
        if (stem == LevelStem.NETHER) {
            stackedMinY = TectonicLayersMod.effectiveNetherLayerMinY(serverLevel);
            stackedMaxY = TectonicLayersMod.effectiveNetherLayerMaxY(serverLevel);
        } else if (stem == LevelStem.END) {
            stackedMinY = TectonicLayersMod.effectiveEndLayerMinY(serverLevel);
            stackedMaxY = TectonicLayersMod.effectiveEndLayerMaxY(serverLevel);
        } else {
            return level;
        }

        // The wrapper is built on the unwrapped delegate, not on the level passed in.
        return new ShiftedWorldGenLevel(delegate,
                ctx.biomeSource, ctx.randomState,
                ctx.nativeMinY, ctx.nativeHeight,
                stackedMinY, stackedMaxY,
                tectonic$nativeSeaLevel(ctx));
    }

    /**
     * Reproduce la lectura del {@code seaLevel} nativo de un ctx layer.
     * Para {@code NoiseBasedChunkGenerator} usa {@code generatorSettings().value().seaLevel()};
     * fallback a {@code 63} si la cast no aplica.
     */
    @Unique
    private static int tectonic$nativeSeaLevel(NativeStructureCache.Ctx ctx) {
        // 63 is used whenever the native generator is not noise-based, since only that type
        // exposes settings with a sea level here.
        int seaLevel = 63;
        if (ctx.generator instanceof NoiseBasedChunkGenerator nbcg) {
            seaLevel = nbcg.generatorSettings().value().seaLevel();
        }
        return seaLevel;
    }
}
