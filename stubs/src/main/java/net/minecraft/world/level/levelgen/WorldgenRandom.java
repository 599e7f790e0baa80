// Stand-in for the host's net.minecraft.world.level.levelgen.WorldgenRandom (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

// A random source with the seed derivations of feature placement; draws come from the wrapped source.
public class WorldgenRandom implements RandomSource {
    private final RandomSource source;

    public WorldgenRandom(RandomSource source) {
        this.source = source;
    }

    // Seeds from the world seed and a block column; returns the derived seed.
    public long setDecorationSeed(long levelSeed, int blockX, int blockZ) {
        setSeed(levelSeed);
        long xFactor = nextLong() | 1L;
        long zFactor = nextLong() | 1L;
        long seed = (long) blockX * xFactor + (long) blockZ * zFactor ^ levelSeed;
        setSeed(seed);
        return seed;
    }

    // Seeds for one feature, given by its index within its decoration step.
    public void setFeatureSeed(long decorationSeed, int index, int step) {
        setSeed(decorationSeed + index + 10000L * step);
    }

    @Override
    public RandomSource fork() {
        return new WorldgenRandom(source.fork());
    }

    @Override
    public void setSeed(long seed) {
        source.setSeed(seed);
    }

    @Override
    public int nextInt() {
        return source.nextInt();
    }

    @Override
    public int nextInt(int bound) {
        return source.nextInt(bound);
    }

    @Override
    public long nextLong() {
        return source.nextLong();
    }

    @Override
    public boolean nextBoolean() {
        return source.nextBoolean();
    }

    @Override
    public float nextFloat() {
        return source.nextFloat();
    }

    @Override
    public double nextDouble() {
        return source.nextDouble();
    }

    @Override
    public double nextGaussian() {
        return source.nextGaussian();
    }
}
