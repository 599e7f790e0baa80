// Stand-in for the host's net.minecraft.world.level.chunk.ChunkAccess (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeResolver;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.material.FluidState;

/**
 * A 16-wide column of sections, keyed by section Y so that the column follows the height
 * accessor even when its bounds change. Also holds block entities and structure starts and
 * references.
 */
public abstract class ChunkAccess implements BlockGetter {
    protected final ChunkPos chunkPos;
    protected final LevelHeightAccessor levelHeightAccessor;
    private final Map<Integer, LevelChunkSection> sections = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();
    // Block entity data waiting for its block entity; nothing fills it here.
    protected final Map<BlockPos, CompoundTag> pendingBlockEntities = new HashMap<>();
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private final Map<Structure, LongSet> structuresRefences = new HashMap<>();
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos, LevelHeightAccessor levelHeightAccessor) {
        this.chunkPos = chunkPos;
        this.levelHeightAccessor = levelHeightAccessor;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    @Override
    public int getMinBuildHeight() {
        return levelHeightAccessor.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return levelHeightAccessor.getHeight();
    }

    public LevelHeightAccessor getHeightAccessorForGeneration() {
        return this;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }

    // ---- sections and blocks

    /** The section at a section Y, created empty when missing. */
    protected LevelChunkSection sectionAt(int sectionY) {
        return sections.computeIfAbsent(sectionY, y -> new LevelChunkSection(() -> fillBiomes(y)));
    }

    /** One section per section Y of the current bounds, bottom first; never null. */
    public LevelChunkSection[] getSections() {
        LevelChunkSection[] result = new LevelChunkSection[getSectionsCount()];
        for (int i = 0; i < result.length; i++) {
            result[i] = sectionAt(getSectionYFromSectionIndex(i));
        }
        return result;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        int y = pos.getY();
        LevelChunkSection section = isOutsideBuildHeight(y) ? null : sections.get(y >> 4);
        return section == null ? Blocks.AIR.defaultBlockState() : section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Writes the state; returns the previous state, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        int y = pos.getY();
        if (isOutsideBuildHeight(y)) {
            return null;
        }
        LevelChunkSection section = sectionAt(y >> 4);
        BlockState old = section.getBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15);
        if (old.equals(state)) {
            return null;
        }
        section.setBlockState(pos.getX() & 15, y & 15, pos.getZ() & 15, state);
        if (!state.hasBlockEntity()) {
            blockEntities.remove(pos.immutable());
        }
        unsaved = true;
        return old;
    }

    /** Highest Y in the column (local x/z) whose state matches the heightmap type, or min Y - 1. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        for (int i = getSectionsCount() - 1; i >= 0; i--) {
            int sectionY = getSectionYFromSectionIndex(i);
            LevelChunkSection section = sections.get(sectionY);
            if (section == null || section.hasOnlyAir()) {
                continue;
            }
            for (int y = 15; y >= 0; y--) {
                if (Level.matchesHeightmap(type, section.getBlockState(x & 15, y, z & 15))) {
                    return (sectionY << 4) + y;
                }
            }
        }
        return getMinBuildHeight() - 1;
    }

    // ---- block entities

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public void setBlockEntity(BlockPos pos, BlockEntity blockEntity) {
        blockEntities.put(pos.immutable(), blockEntity);
    }

    public void removeBlockEntity(BlockPos pos) {
        blockEntities.remove(pos);
    }

    // ---- biomes

    /** Biome for a quart position when nothing was stored yet; none by default. */
    protected Holder<Biome> resolveNoiseBiome(int quartX, int quartY, int quartZ) {
        return null;
    }

    private PalettedContainer<Holder<Biome>> fillBiomes(int sectionY) {
        PalettedContainer<Holder<Biome>> biomes = new PalettedContainer<>(4);
        int qx = chunkPos.x << 2;
        int qz = chunkPos.z << 2;
        int qy = sectionY << 2;
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    biomes.set(x, y, z, resolveNoiseBiome(qx + x, qy + y, qz + z));
                }
            }
        }
        return biomes;
    }

    /** Biome at quart coordinates; Y is clamped into the column. */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        int minQuart = getMinBuildHeight() >> 2;
        int maxQuart = minQuart + (getHeight() >> 2) - 1;
        int qy = Math.max(minQuart, Math.min(maxQuart, quartY));
        return sectionAt(qy >> 2).getNoiseBiome(quartX & 3, qy & 3, quartZ & 3);
    }

    /** Replaces every section's biomes with what the resolver gives (old biomes stay readable meanwhile). */
    public void fillBiomesFromNoise(BiomeResolver resolver, Climate.Sampler sampler) {
        int qx = chunkPos.x << 2;
        int qz = chunkPos.z << 2;
        for (int i = 0; i < getSectionsCount(); i++) {
            int sectionY = getSectionYFromSectionIndex(i);
            PalettedContainer<Holder<Biome>> biomes = new PalettedContainer<>(4);
            for (int y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) {
                        biomes.set(x, y, z, resolver.getNoiseBiome(qx + x, (sectionY << 2) + y, qz + z, sampler));
                    }
                }
            }
            sectionAt(sectionY).setBiomes(biomes);
        }
    }

    // ---- structures

    public StructureStart getStartForStructure(Structure structure) {
        return structureStarts.get(structure);
    }

    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
        unsaved = true;
    }

    public Map<Structure, StructureStart> getAllStarts() {
        return structureStarts;
    }

    public LongSet getReferencesForStructure(Structure structure) {
        return structuresRefences.getOrDefault(structure, new LongOpenHashSet());
    }

    public void addReferenceForStructure(Structure structure, long reference) {
        structuresRefences.computeIfAbsent(structure, s -> new LongOpenHashSet()).add(reference);
        unsaved = true;
    }

    public Map<Structure, LongSet> getAllReferences() {
        return structuresRefences;
    }
}
