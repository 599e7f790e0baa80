/*
 * Adds nether and end structures to LayeredChunkGenerator chunks during generation. After vanilla
 * createStructures fills a chunk, the hook first invalidates starts that belong to a native nether
 * or end stem, or that poke out of the overworld band. Then, for each enabled layer, it runs that
 * dimension's cached generator on a scratch chunk of native height, moves vanilla-class pieces
 * into the layer's band, and copies in the starts the overworld chunk lacks. After
 * createReferences, a second hook scans nearby chunks for native-stem starts overlapping this
 * chunk and records references to them. Two static sets keep certain log lines to their first
 * occurrence.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.worldgen.LayeredChunkGenerator;
import com.altetia.tectoniclayers.worldgen.NativeStructureCache;

import java.util.ArrayList;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.SectionPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.WorldGenRegion;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.ProtoChunk;
import net.minecraft.world.level.chunk.UpgradeData;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(ChunkGenerator.class)
public abstract class ChunkGeneratorStructureMixin {

    /**
     * Holds "stemLocation|structure" keys that have already been logged. Set.add returns true only
     * for a new key, so each pair is logged once. A concurrent set lets add run from several
     * threads at once.
     */
    @Unique
    private static final Set<String> tectonic$loggedStructureInjection = ConcurrentHashMap.newKeySet();
    /**
     * Holds only the key "hook", so the hook-active message is logged once for as long as the
     * class is loaded.
     */
    @Unique
    private static final Set<String> tectonic$loggedStructureHook = ConcurrentHashMap.newKeySet();

    /**
     * Injecting at RETURN means vanilla's starts are already in the chunk, so pruning sees them
     * before the native bands are added.
     */
    @Inject(
            method = "createStructures(Lnet/minecraft/core/RegistryAccess;Lnet/minecraft/world/level/chunk/ChunkGeneratorStructureState;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/chunk/ChunkAccess;Lnet/minecraft/world/level/levelgen/structure/templatesystem/StructureTemplateManager;)V",
            at = @At("RETURN"),
            require = 0
    )
    private void tectonic$createNativeStackedStructures(RegistryAccess registryAccess,
                                                        ChunkGeneratorStructureState generatorState,
                                                        StructureManager structureManager,
                                                        ChunkAccess chunkAccess,
                                                        StructureTemplateManager structureTemplateManager,
                                                        CallbackInfo ci) {
        // The pattern binding gives the band helpers a LayeredChunkGenerator; any other generator
        // is left alone.
        if (!((Object) this instanceof LayeredChunkGenerator layered)) {
            return;
        }
        if (tectonic$loggedStructureHook.add("hook")) {
            TectonicLayersMod.LOGGER.info("Layered createStructures hook active");
        }

        // Without a known seed, no native context can be looked up, so nothing is pruned or
        // injected.
        OptionalLong worldSeed = TectonicLayersMod.getWorldSeed();
        if (worldSeed.isEmpty()) {
            return;
        }

        Registry<Biome> biomeRegistry;
        try {
            // registryOrThrow throws if the biome registry is absent; the hook then returns
            // quietly instead of failing the chunk.
            biomeRegistry = registryAccess.registryOrThrow(Registries.BIOME);
        } catch (RuntimeException e) {
            return;
        }

        // Drop starts that belong to the nether/end structure sets or reach outside the
        // overworld band before the native bands are injected.
        tectonic$pruneBleedingStarts(registryAccess, chunkAccess, worldSeed.getAsLong());

        // The nether band is injected before the end band. A start is only added when the chunk
        // has no valid start for that structure, so whichever band places a structure first keeps
        // it.
        if (TectonicLayersMod.hasNetherLayer()) {
            tectonic$injectNativeBand(registryAccess, structureManager, chunkAccess, structureTemplateManager,
                    biomeRegistry, worldSeed.getAsLong(), LevelStem.NETHER, tectonic$netherBandMinY(layered));
        }
        if (TectonicLayersMod.hasEndLayer()) {
            tectonic$injectNativeBand(registryAccess, structureManager, chunkAccess, structureTemplateManager,
                    biomeRegistry, worldSeed.getAsLong(), LevelStem.END, tectonic$endBandMinY(layered));
        }
    }

    /**
     * Generates one native dimension's structure starts for this chunk's position and copies them
     * into the overworld chunk, shifted so the native range begins at bandMinY.
     */
    @Unique
    private void tectonic$injectNativeBand(RegistryAccess registryAccess,
                                           StructureManager structureManager,
                                           ChunkAccess chunkAccess,
                                           StructureTemplateManager structureTemplateManager,
                                           Registry<Biome> biomeRegistry,
                                           long worldSeed,
                                           ResourceKey<LevelStem> stemKey,
                                           int bandMinY) {
        // A null context means this stem cannot be used with this seed, so the band adds nothing.
        NativeStructureCache.Ctx ctx = NativeStructureCache.get(registryAccess, stemKey, worldSeed);
        if (ctx == null) {
            return;
        }
        // The native vertical range sets the scratch chunk's height and is subtracted from
        // bandMinY to get the shift.
        int nativeMinY = ctx.nativeMinY;
        int nativeHeight = ctx.nativeHeight;

        // Scratch chunk with the native dimension's height so its generator places starts as usual.
        ProtoChunk nativeChunk = new ProtoChunk(chunkAccess.getPos(), UpgradeData.EMPTY,
                LevelHeightAccessor.create(nativeMinY, nativeHeight), biomeRegistry, null);

        // A failure in the native pass is only logged. Any starts already placed in the scratch
        // chunk are still copied by the loop below.
        try {
            ctx.generator.createStructures(registryAccess, ctx.state, structureManager, nativeChunk, structureTemplateManager);
        } catch (Throwable t) {
            TectonicLayersMod.LOGGER.warn("Native stacked structure pass partially failed for chunk {} ({}): {}",
                    chunkAccess.getPos(), stemKey.location(), t.toString());
        }

        // The loop walks a copy of the scratch chunk's start map. Null or invalid entries are
        // skipped.
        for (Map.Entry<Structure, StructureStart> entry : new ArrayList<>(nativeChunk.getAllStarts().entrySet())) {
            Structure structure = entry.getKey();
            StructureStart nativeStart = entry.getValue();
            if (nativeStart == null || !nativeStart.isValid()) {
                continue;
            }
            // A valid start the overworld chunk already holds for the same structure wins, and the
            // native one is dropped.
            StructureStart existing = chunkAccess.getStartForStructure(structure);
            if (existing != null && existing.isValid()) {
                continue;
            }
            try {
                // Example: native minY 0 placed in a band starting at -256 gives bandOffset -256,
                // so a piece at y 40 moves to y -216.
                int bandOffset = bandMinY - nativeMinY;
                boolean movedPieces = tectonic$shouldMovePieces(structure);
                if (movedPieces) {
                    // After moving the pieces, the start's cached bounding box is cleared through
                    // the accessor. This makes getBoundingBox rebuild the box from the moved
                    // pieces instead of returning the native-height box.
                    for (StructurePiece piece : nativeStart.getPieces()) {
                        piece.move(0, bandOffset, 0);
                    }
                    ((StructureStartAccessor) nativeStart).tectoniclayers$setCachedBoundingBox(null);
                    TectonicLayersMod.markBandShiftedStructureStart(nativeStart);
                }
                // Logged once per stem and structure pair, after any move, so the bbox shown is
                // the shifted one.
                if (tectonic$loggedStructureInjection.add(stemKey.location() + "|" + structure.toString())) {
                    TectonicLayersMod.LOGGER.info(
                            "Injected native stacked structure {} for {} at chunk {} with bandOffset={} movedPieces={} pieces={} bbox={}",
                            structure, stemKey.location(), chunkAccess.getPos(), bandOffset, movedPieces,
                            nativeStart.getPieces().size(), nativeStart.getBoundingBox());
                }
                // The start is stored with a reference keyed by this chunk's own packed position,
                // so the chunk also refers to the start it holds.
                chunkAccess.setStartForStructure(structure, nativeStart);
                chunkAccess.addReferenceForStructure(structure, chunkAccess.getPos().toLong());
            } catch (Throwable t) {
                TectonicLayersMod.LOGGER.warn("Failed to inject stacked structure {} into chunk {}: {}",
                        structure, chunkAccess.getPos(), t.toString());
            }
        }
    }

    // Only structures implemented in vanilla classes get their pieces shifted into the band.
    @Unique
    private static boolean tectonic$shouldMovePieces(Structure structure) {
        // This is a prefix test on the runtime class name. Structure classes outside the
        // net.minecraft packages keep their native Y, even when they subclass a vanilla structure.
        return structure.getClass().getName().startsWith("net.minecraft.");
    }

    /**
     * Runs after vanilla createReferences and only for a WorldGenRegion level, whose getChunk
     * supplies the neighbouring chunks scanned below.
     */
    @Inject(
            method = "createReferences(Lnet/minecraft/world/level/WorldGenLevel;Lnet/minecraft/world/level/StructureManager;Lnet/minecraft/world/level/chunk/ChunkAccess;)V",
            at = @At("RETURN"),
            require = 0
    )
    private void tectonic$createNativeStackedReferences(WorldGenLevel worldGenLevel,
                                                        StructureManager structureManager,
                                                        ChunkAccess chunkAccess,
                                                        CallbackInfo ci) {
        if (!((Object) this instanceof LayeredChunkGenerator) || !(worldGenLevel instanceof WorldGenRegion)) {
            return;
        }

        OptionalLong worldSeed = TectonicLayersMod.getWorldSeed();
        if (worldSeed.isEmpty()) {
            return;
        }

        // References are recorded against the chunk's bottom section.
        SectionPos sectionPos = SectionPos.bottomOf(chunkAccess);
        ChunkPos chunkPos = chunkAccess.getPos();
        int minBlockX = chunkPos.getMinBlockX();
        int minBlockZ = chunkPos.getMinBlockZ();

        // Scans chunks up to 8 away on each axis, a 17x17 square centred on this chunk.
        for (int x = chunkPos.x - 8; x <= chunkPos.x + 8; x++) {
            for (int z = chunkPos.z - 8; z <= chunkPos.z + 8; z++) {
                ChunkAccess nearby = worldGenLevel.getChunk(x, z);
                for (Map.Entry<Structure, StructureStart> entry : new ArrayList<>(nearby.getAllStarts().entrySet())) {
                    Structure structure = entry.getKey();
                    StructureStart start = entry.getValue();
                    if (start == null || !start.isValid()) {
                        continue;
                    }
                    // Only starts that belong to a native nether or end stem are referenced here;
                    // all other starts are skipped.
                    if (NativeStructureCache.stemFor(worldGenLevel.registryAccess(),
                            worldSeed.getAsLong(), structure) == null) {
                        continue;
                    }
                    BoundingBox box = start.getBoundingBox();
                    // Overlap is tested on X and Z only. For example, chunk (2, -1) spans x 32..47
                    // and z -16..-1.
                    if (!box.intersects(minBlockX, minBlockZ, minBlockX + 15, minBlockZ + 15)) {
                        continue;
                    }
                    // The reference stores the packed position of the chunk that holds the start,
                    // not this chunk.
                    structureManager.addReferenceForStructure(sectionPos, structure, ChunkPos.asLong(x, z), chunkAccess);
                }
            }
        }
    }

    @Unique
    private static int tectonic$netherBandMinY(LayeredChunkGenerator layered) {
        // The overworld ServerLevel is passed when a server is known, otherwise null.
        // effectiveNetherLayerMinY derives the band start from that argument.
        return TectonicLayersMod.effectiveNetherLayerMinY(
                TectonicLayersMod.getCurrentServer() != null ? TectonicLayersMod.getCurrentServer().getLevel(Level.OVERWORLD) : null);
    }

    @Unique
    private static int tectonic$endBandMinY(LayeredChunkGenerator layered) {
        // Same lookup as the nether helper, with null standing in when no server is running.
        MinecraftServer server = TectonicLayersMod.getCurrentServer();
        ServerLevel overworld = server == null ? null : server.getLevel(Level.OVERWORLD);
        return TectonicLayersMod.effectiveEndLayerMinY(overworld);
    }

    /**
     * Invalidates every start in {@code chunkAccess} that belongs to a native nether/end structure
     * set, or whose bounding box reaches below or above the overworld band.
     */
    @Unique
    private static void tectonic$pruneBleedingStarts(RegistryAccess registryAccess, ChunkAccess chunkAccess, long worldSeed) {
        // The band bounds are read once with a null level and then applied to every start in the
        // chunk.
        int overworldMinY = TectonicLayersMod.effectiveOverworldLayerMinY(null);
        int overworldMaxY = TectonicLayersMod.effectiveOverworldLayerMaxY(null);
        for (Map.Entry<Structure, StructureStart> entry : new ArrayList<>(chunkAccess.getAllStarts().entrySet())) {
            Structure structure = entry.getKey();
            StructureStart start = entry.getValue();
            if (start == null || !start.isValid()) {
                continue;
            }
            // Starts from native stems are invalidated regardless of height, so these structures
            // enter the chunk only through band injection.
            if (NativeStructureCache.stemFor(registryAccess, worldSeed, structure) != null) {
                chunkAccess.setStartForStructure(structure, StructureStart.INVALID_START);
                continue;
            }
            BoundingBox box = start.getBoundingBox();
            // A box past either edge is dropped. For example, maxY 330 against a band top of 319
            // invalidates the start.
            if (box.minY() < overworldMinY || box.maxY() > overworldMaxY) {
                chunkAccess.setStartForStructure(structure, StructureStart.INVALID_START);
            }
        }
    }
}
