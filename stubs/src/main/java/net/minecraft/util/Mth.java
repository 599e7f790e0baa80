// Stand-in for the host's net.minecraft.util.Mth (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.util;

public class Mth {
    private Mth() {
    }

    public static int floor(double value) {
        return (int) Math.floor(value);
    }

    public static int floor(float value) {
        return (int) Math.floor(value);
    }

    public static int ceil(double value) {
        return (int) Math.ceil(value);
    }

    public static int clamp(int value, int min, int max) {
        return Math.min(Math.max(value, min), max);
    }

    public static long clamp(long value, long min, long max) {
        return Math.min(Math.max(value, min), max);
    }

    public static float clamp(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static double clamp(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    public static float lerp(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static double lerp(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static double inverseLerp(double value, double start, double end) {
        return (value - start) / (end - start);
    }

    // Maps value from [fromMin, fromMax] to [toMin, toMax], clamped to the target range.
    public static double clampedMap(double value, double fromMin, double fromMax, double toMin, double toMax) {
        return clampedLerp(toMin, toMax, inverseLerp(value, fromMin, fromMax));
    }

    public static double clampedLerp(double start, double end, double delta) {
        if (delta < 0.0) return start;
        if (delta > 1.0) return end;
        return lerp(delta, start, end);
    }

    // Uniform in [min, max], both inclusive; min when the range is empty.
    public static int nextInt(RandomSource random, int min, int max) {
        return min >= max ? min : random.nextInt(max - min + 1) + min;
    }
}
