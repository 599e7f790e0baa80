/*
 * Holds per-thread values describing the generator currently running: the noise router, surface
 * rules, Nether default block, fluid, sea level and height values, and the End default block.
 * Callers bracket their work with push and pop in matched pairs. Readers use the public
 * ThreadLocal fields directly, which hold null outside a pair or when null was pushed.
 */
package com.altetia.tectoniclayers.worldgen;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.SurfaceRules;

/**
 * Thread-local storage for the currently-invoked generator data.
 *
 * Supports nesting via a depth counter — only the outermost caller
 * captures/clears the data. Nested calls see the data but don't manage it.
 */
public final class LayeredGeneratorData {
    public static final ThreadLocal<NoiseRouter> CURRENT_ROUTER = new ThreadLocal<>();
    public static final ThreadLocal<SurfaceRules.RuleSource> CURRENT_RULES = new ThreadLocal<>();

    // Nether config
    public static final ThreadLocal<BlockState> CURRENT_NETHER_DEFAULT_BLOCK = new ThreadLocal<>();
    public static final ThreadLocal<BlockState> CURRENT_NETHER_DEFAULT_FLUID = new ThreadLocal<>();
    public static final ThreadLocal<Integer> CURRENT_NETHER_SEA_LEVEL = new ThreadLocal<>();
    public static final ThreadLocal<Integer> CURRENT_NETHER_LAYER_MIN_Y = new ThreadLocal<>();

    // Nether native noise dimensions
    public static final ThreadLocal<Integer> CURRENT_NETHER_NATIVE_MIN_Y = new ThreadLocal<>();
    public static final ThreadLocal<Integer> CURRENT_NETHER_NATIVE_HEIGHT = new ThreadLocal<>();

    // End config
    public static final ThreadLocal<BlockState> CURRENT_END_DEFAULT_BLOCK = new ThreadLocal<>();

    /**
     * withInitial makes the first push on any thread see depth 0, so that push stores the values.
     */
    private static final ThreadLocal<Integer> GENERATION_DEPTH = ThreadLocal.withInitial(() -> 0);

    private LayeredGeneratorData() {}

    public static void push(NoiseRouter router, SurfaceRules.RuleSource rules,
                            BlockState netherDefaultBlock, BlockState netherDefaultFluid,
                            Integer netherSeaLevel, Integer netherLayerMinY,
                            Integer netherNativeMinY, Integer netherNativeHeight,
                            BlockState endDefaultBlock) {
        // Example: an outer push takes depth 0 to 1 and stores the values. An inner push takes it
        // 1 to 2 and leaves them alone. The inner pop returns depth to 1 and keeps them, and the
        // outer pop clears them all.
        int depth = GENERATION_DEPTH.get();
        GENERATION_DEPTH.set(depth + 1);
        if (depth == 0) {
            CURRENT_ROUTER.set(router);
            CURRENT_RULES.set(rules);
            CURRENT_NETHER_DEFAULT_BLOCK.set(netherDefaultBlock);
            CURRENT_NETHER_DEFAULT_FLUID.set(netherDefaultFluid);
            CURRENT_NETHER_SEA_LEVEL.set(netherSeaLevel);
            CURRENT_NETHER_LAYER_MIN_Y.set(netherLayerMinY);
            CURRENT_NETHER_NATIVE_MIN_Y.set(netherNativeMinY);
            CURRENT_NETHER_NATIVE_HEIGHT.set(netherNativeHeight);
            CURRENT_END_DEFAULT_BLOCK.set(endDefaultBlock);
        }
    }

    public static void pop() {
        int depth = GENERATION_DEPTH.get() - 1;
        // The <= 0 test also covers a pop with no matching push, where depth would be -1. That
        // case clears everything instead of storing a negative count.
        if (depth <= 0) {
            // remove drops each entry from this thread's map rather than leaving a null in it, and
            // resets depth so the next push starts again at 0.
            GENERATION_DEPTH.remove();
            CURRENT_ROUTER.remove();
            CURRENT_RULES.remove();
            CURRENT_NETHER_DEFAULT_BLOCK.remove();
            CURRENT_NETHER_DEFAULT_FLUID.remove();
            CURRENT_NETHER_SEA_LEVEL.remove();
            CURRENT_NETHER_LAYER_MIN_Y.remove();
            CURRENT_NETHER_NATIVE_MIN_Y.remove();
            CURRENT_NETHER_NATIVE_HEIGHT.remove();
            CURRENT_END_DEFAULT_BLOCK.remove();
        } else {
            GENERATION_DEPTH.set(depth);
        }
    }
}
