// Stand-in for the host's net.minecraft.world.level.levelgen.XoroshiroRandomSource (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import net.minecraft.util.RandomSource;

// The public xoroshiro128++ generator, its state seeded through splitmix64.
public class XoroshiroRandomSource implements RandomSource {
    private long lo;
    private long hi;

    public XoroshiroRandomSource(long seed) {
        setSeed(seed);
    }

    private static long splitMix(long z) {
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    @Override
    public void setSeed(long seed) {
        // The same seed yields a different sequence here than in Minecraft, whose generator
        // derives its two state words from the seed another way.
        lo = splitMix(seed + 0x9E3779B97F4A7C15L);
        hi = splitMix(seed + 2 * 0x9E3779B97F4A7C15L);
        if ((lo | hi) == 0L) {
            lo = 0x9E3779B97F4A7C15L;
        }
    }

    @Override
    public long nextLong() {
        long s0 = lo;
        long s1 = hi;
        long result = Long.rotateLeft(s0 + s1, 17) + s0;
        s1 ^= s0;
        lo = Long.rotateLeft(s0, 49) ^ s1 ^ (s1 << 21);
        hi = Long.rotateLeft(s1, 28);
        return result;
    }

    @Override
    public RandomSource fork() {
        return new XoroshiroRandomSource(nextLong());
    }

    @Override
    public int nextInt() {
        return (int) nextLong();
    }

    @Override
    public int nextInt(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        return (int) (((nextLong() >>> 32) * bound) >>> 32);
    }

    @Override
    public boolean nextBoolean() {
        return (nextLong() & 1L) != 0L;
    }

    @Override
    public float nextFloat() {
        return (nextLong() >>> 40) * 0x1.0p-24f;
    }

    @Override
    public double nextDouble() {
        return (nextLong() >>> 11) * 0x1.0p-53;
    }

    // Marsaglia polar method.
    @Override
    public double nextGaussian() {
        // The second value of each accepted pair is dropped, unlike Minecraft, which keeps it and
        // returns it on the next call.
        double u;
        double v;
        double s;
        do {
            u = nextDouble() * 2.0D - 1.0D;
            v = nextDouble() * 2.0D - 1.0D;
            s = u * u + v * v;
        } while (s >= 1.0D || s == 0.0D);
        return u * Math.sqrt(-2.0D * Math.log(s) / s);
    }
}
