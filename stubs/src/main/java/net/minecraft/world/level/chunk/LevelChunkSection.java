// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunkSection (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A 16x16x16 cube of block states (null entries read as air) plus a 4x4x4 biome cube. The counts
 * of each state kept play the part of the host's palette.
 */
public class LevelChunkSection {
    private static final int SIZE = 16 * 16 * 16;

    private BlockState[] states;
    private int setCount;
    private int nonAirCount;
    private final Map<BlockState, Integer> counts = new HashMap<>();
    private PalettedContainer<Holder<Biome>> biomes;
    private final Supplier<PalettedContainer<Holder<Biome>>> biomeFill;

    public LevelChunkSection() {
        this(null);
    }

    /** biomeFill, when given, supplies the biomes the first time they are read. */
    LevelChunkSection(Supplier<PalettedContainer<Holder<Biome>>> biomeFill) {
        this.biomeFill = biomeFill;
    }

    private static int index(int x, int y, int z) {
        return (y << 8) | (z << 4) | x;
    }

    public BlockState getBlockState(int x, int y, int z) {
        BlockState state = states == null ? null : states[index(x, y, z)];
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public BlockState setBlockState(int x, int y, int z, BlockState state) {
        return setBlockState(x, y, z, state, true);
    }

    /** Returns the previous state. */
    public BlockState setBlockState(int x, int y, int z, BlockState state, boolean useLocks) {
        if (states == null) {
            states = new BlockState[SIZE];
        }
        int i = index(x, y, z);
        BlockState old = states[i];
        if (old != null) {
            setCount--;
            counts.merge(old, -1, Integer::sum);
            counts.remove(old, 0);
            if (!old.isAir()) {
                nonAirCount--;
            }
        }
        states[i] = state;
        if (state != null) {
            setCount++;
            counts.merge(state, 1, Integer::sum);
            if (!state.isAir()) {
                nonAirCount++;
            }
        }
        return old == null ? Blocks.AIR.defaultBlockState() : old;
    }

    public boolean hasOnlyAir() {
        return nonAirCount == 0;
    }

    /** True if some state held in this section could pass the predicate. */
    public boolean maybeHas(Predicate<BlockState> predicate) {
        if (setCount < SIZE && predicate.test(Blocks.AIR.defaultBlockState())) {
            return true;
        }
        for (BlockState state : counts.keySet()) {
            if (predicate.test(state)) {
                return true;
            }
        }
        return false;
    }

    public PalettedContainerRO<Holder<Biome>> getBiomes() {
        return biomes();
    }

    public Holder<Biome> getNoiseBiome(int x, int y, int z) {
        return biomes().get(x, y, z);
    }

    void setBiomes(PalettedContainer<Holder<Biome>> biomes) {
        this.biomes = biomes;
    }

    private PalettedContainer<Holder<Biome>> biomes() {
        if (biomes == null) {
            biomes = biomeFill != null ? biomeFill.get() : new PalettedContainer<>(4);
        }
        return biomes;
    }
}
