// Stand-in for the host's net.minecraft.util.RandomSource (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.util;

import java.util.Random;

/**
 * Offers only part of the public interface, which also has forkPositional, nextIntBetweenInclusive
 * and triangle.
 */
public interface RandomSource {
    static RandomSource create() {
        return new JavaRandom(new Random().nextLong());
    }

    static RandomSource create(long seed) {
        return new JavaRandom(seed);
    }

    RandomSource fork();

    void setSeed(long seed);

    int nextInt();

    int nextInt(int bound);

    long nextLong();

    boolean nextBoolean();

    float nextFloat();

    double nextDouble();

    double nextGaussian();

    // Uniform in [origin, bound).
    default int nextInt(int origin, int bound) {
        if (origin >= bound) {
            throw new IllegalArgumentException("bound - origin is non positive");
        }
        return origin + nextInt(bound - origin);
    }

    // A RandomSource backed by java.util.Random.
    final class JavaRandom implements RandomSource {
        private final Random random;

        public JavaRandom(long seed) {
            this.random = new Random(seed);
        }

        @Override
        public RandomSource fork() {
            return new JavaRandom(random.nextLong());
        }

        @Override
        public void setSeed(long seed) {
            random.setSeed(seed);
        }

        @Override
        public int nextInt() {
            return random.nextInt();
        }

        @Override
        public int nextInt(int bound) {
            return random.nextInt(bound);
        }

        @Override
        public long nextLong() {
            return random.nextLong();
        }

        @Override
        public boolean nextBoolean() {
            return random.nextBoolean();
        }

        @Override
        public float nextFloat() {
            return random.nextFloat();
        }

        @Override
        public double nextDouble() {
            return random.nextDouble();
        }

        @Override
        public double nextGaussian() {
            return random.nextGaussian();
        }
    }
}
