/*
 * Checks YConditional.wrapRouter, which merges the overworld router with an upper and a lower
 * layer router into one router that answers by Y. Each slot of each test router is a Probe whose
 * value encodes router, slot and the queried X, Y and Z. Equality with one probe at a given Y
 * therefore shows which router answered and at which rescaled Y. Every test first saves a stack
 * and fires the server-start handler through stack, because the wrap uses the bands of that loaded
 * stack.
 */
package com.altetia.tectoniclayers.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.altetia.tectoniclayers.TectonicLayersMod;
import com.altetia.tectoniclayers.stack.StackConfigStore;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.KeyDispatchDataCodec;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With the default config the nether ceiling is -80 and the layer runs up from the overworld floor
 * -336 onto native 0..127; the upper band's floor is 321 (overworld top 320 + 1); blends span 16.
 */
class YConditionalTest {
    /**
     * A fixed column, so only Y varies between queries.
     */
    private static final int X = 3;
    private static final int Z = 7;
    private static final double EPS = 1e-9;
    // Routers given to wrapRouter as (original, upper, lower); every slot answers differently.
    private static final NoiseRouter OVERWORLD = router(0);
    private static final NoiseRouter UPPER = router(1_000_000);
    private static final NoiseRouter LOWER = router(2_000_000);
    private static final List<Function<NoiseRouter, DensityFunction>> SLOTS = List.of(
            NoiseRouter::barrierNoise, NoiseRouter::fluidLevelFloodednessNoise, NoiseRouter::fluidLevelSpreadNoise,
            NoiseRouter::lavaNoise, NoiseRouter::temperature, NoiseRouter::vegetation, NoiseRouter::continents,
            NoiseRouter::erosion, NoiseRouter::depth, NoiseRouter::ridges, NoiseRouter::initialDensityWithoutJaggedness,
            NoiseRouter::finalDensity, NoiseRouter::veinToggle, NoiseRouter::veinRidged, NoiseRouter::veinGap);

    private static Path gameDir;

    @BeforeAll
    static void ownFolders(@TempDir Path dir) {
        gameDir = dir;
        // Makes the saved stack config land in this class's temporary folder.
        FMLPaths.setGameDir(dir);
    }

    @Test
    void lowerBandIsScaledOntoItsNativeRangeAndBlendsAcrossTheNetherCeiling() {
        NoiseRouter wrapped = stack("minecraft:the_end", "minecraft:overworld", "minecraft:the_nether");

        // Below the layer floor -336, the lower router is clamped to native 0.
        assertEquals(at(LOWER, 0), at(wrapped, -500), EPS);   // below the layer: pinned to native 0
        assertEquals(at(LOWER, 64), at(wrapped, -208), EPS);  // (-208 + 336) / 256 * 127 = 63.5
        // (-96 + 336) / 256 * 127 = 119.06, giving 119; the blend starts at -96, so the overworld
        // adds nothing yet.
        assertEquals(at(LOWER, 119), at(wrapped, -96), EPS);  // blend weight 0
        // Across -96..-64 the overworld weight is (y + 96) / 32, so at the ceiling -80 it is
        // 16/32; the lower router sits at its top, native 127.
        assertEquals(0.5 * at(LOWER, 127) + 0.5 * at(OVERWORLD, -80), at(wrapped, -80), EPS);
        // (-65 + 96) / 32 = 31/32 overworld; above the ceiling the lower router stays at native
        // 127.
        assertEquals(at(LOWER, 127) / 32 + at(OVERWORLD, -65) * 31 / 32, at(wrapped, -65), EPS);
        // From -64 up, the overworld answers alone.
        assertEquals(at(OVERWORLD, -64), at(wrapped, -64), EPS);
        assertEquals(at(OVERWORLD, 0), at(wrapped, 0), EPS);

        // Values pushed for the running generation replace the config's layer and native range.
        LayeredGeneratorData.push(null, null, null, null, null, -208, 10, 64, null);
        try {
            assertEquals(at(LOWER, 42), at(wrapped, -144), EPS);  // 10 + (64 / 128) * 63
        } finally {
            LayeredGeneratorData.pop();
        }
    }

    @Test
    void upperBandStartsAtItsFloorAsY0AndBlendsOverTheFirst16Blocks() {
        NoiseRouter wrapped = stack("minecraft:the_end", "minecraft:overworld", "minecraft:the_nether");

        // 320, the overworld top, is untouched.
        assertEquals(at(OVERWORLD, 320), at(wrapped, 320), EPS);
        assertEquals(at(OVERWORLD, 321), at(wrapped, 321), EPS);  // blend weight 0
        // Upper Y is y - 321 and the overworld weight is (337 - y) / 16, so 329 gives upper Y 8 at
        // half weight.
        assertEquals(0.5 * at(OVERWORLD, 329) + 0.5 * at(UPPER, 8), at(wrapped, 329), EPS);
        // At 336 the overworld weight is 1/16 and the upper Y is 15.
        assertEquals(at(OVERWORLD, 336) / 16 + at(UPPER, 15) * 15 / 16, at(wrapped, 336), EPS);
        // From 337 up, the upper router answers alone; 600 - 321 = 279 below.
        assertEquals(at(UPPER, 16), at(wrapped, 337), EPS);
        assertEquals(at(UPPER, 279), at(wrapped, 600), EPS);
    }

    @Test
    void withTheEndBelowAndTheNetherAboveEachBandKeepsItsOwnRouter() {
        // Swapping the Nether and the End gives the same numbers: the router passed as lower still
        // serves the band below the overworld, and the upper router the band above.
        NoiseRouter wrapped = stack("minecraft:the_nether", "minecraft:overworld", "minecraft:the_end");

        assertEquals(at(LOWER, 64), at(wrapped, -208), EPS);
        assertEquals(0.5 * at(LOWER, 127) + 0.5 * at(OVERWORLD, -80), at(wrapped, -80), EPS);
        assertEquals(at(OVERWORLD, 0), at(wrapped, 0), EPS);
        assertEquals(0.5 * at(OVERWORLD, 329) + 0.5 * at(UPPER, 8), at(wrapped, 329), EPS);
        assertEquals(at(UPPER, 16), at(wrapped, 337), EPS);
    }

    @Test
    void everyRouterSlotWrapsTheSameSlotOfEachBand() {
        NoiseRouter wrapped = stack("minecraft:the_end", "minecraft:overworld", "minecraft:the_nether");

        // Checks the same three spots for each slot: the overworld alone, the lower band alone and
        // the upper band alone.
        for (Function<NoiseRouter, DensityFunction> slot : SLOTS) {
            assertEquals(at(slot.apply(OVERWORLD), 0), at(slot.apply(wrapped), 0), EPS);
            assertEquals(at(slot.apply(LOWER), 64), at(slot.apply(wrapped), -208), EPS);
            assertEquals(at(slot.apply(UPPER), 16), at(slot.apply(wrapped), 337), EPS);
        }
    }

    /** Saves the stack, reloads it the way a starting server does and wraps the three routers. */
    private static NoiseRouter stack(String... topToBottom) {
        StackConfigStore.save(new StackConfigStore.StackConfigData(
                List.of(topToBottom), "minecraft:overworld", Map.of(), null, null));
        // Holds only an empty stem registry, so no stem data shapes the bands.
        RegistryAccess access = new RegistryAccess.ImmutableRegistryAccess(
                List.of(new MappedRegistry<LevelStem>(Registries.LEVEL_STEM)));
        TectonicLayersMod.onServerAboutToStart(new ServerAboutToStartEvent(
                new MinecraftServer(access, new PrimaryLevelData(new WorldOptions(0L, true)), gameDir)));
        // Wrapped after the handler ran, so the wrap sees the stack just saved.
        return YConditional.wrapRouter(OVERWORLD, UPPER, LOWER);
    }

    private static double at(NoiseRouter router, int y) {
        // Reads finalDensity only; the slot test covers the other slots.
        return at(router.finalDensity(), y);
    }

    private static double at(DensityFunction function, int y) {
        return function.compute(new DensityFunction.SinglePointContext(X, y, Z));
    }

    /**
     * Slot i answers tag + 10,000,000 * i, so LOWER's finalDensity (slot 11) adds 110,000,000.
     */
    private static NoiseRouter router(double tag) {
        DensityFunction[] f = new DensityFunction[15];
        for (int i = 0; i < f.length; i++) {
            f[i] = new Probe(tag + 10_000_000.0 * i);
        }
        return new NoiseRouter(f[0], f[1], f[2], f[3], f[4], f[5], f[6], f[7], f[8], f[9], f[10], f[11], f[12], f[13], f[14]);
    }

    /** Answers from its whole input, so a value tells which function ran at which X, Y and Z. */
    private record Probe(double tag) implements DensityFunction {
        @Override
        public double compute(FunctionContext context) {
            // Y has weight 1, so at X 3 and Z 7 the lower finalDensity probe at Y 64 gives
            // 2,000,000 + 110,000,000 + 64 + 3,000 + 70,000 = 112,073,064.
            return tag + context.blockY() + 1_000.0 * context.blockX() + 10_000.0 * context.blockZ();
        }

        @Override
        public DensityFunction mapAll(Visitor visitor) {
            return visitor.apply(this);
        }

        @Override
        public double minValue() {
            return Double.NEGATIVE_INFINITY;
        }

        @Override
        public double maxValue() {
            return Double.POSITIVE_INFINITY;
        }

        @Override
        public KeyDispatchDataCodec<? extends DensityFunction> codec() {
            return null;
        }
    }
}
