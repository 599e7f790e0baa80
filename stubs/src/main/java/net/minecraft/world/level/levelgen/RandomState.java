// Stand-in for the host's net.minecraft.world.level.levelgen.RandomState (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import net.minecraft.core.HolderGetter;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

public final class RandomState {
    private final NoiseRouter router;
    private final Climate.Sampler sampler;
    private final long seed;

    private RandomState(NoiseRouter router, long seed) {
        this.router = router;
        this.seed = seed;
        this.sampler = new Climate.Sampler(router.temperature(), router.vegetation(), router.continents(),
                router.erosion(), router.depth(), router.ridges());
    }

    // No noise is seeded here: the state keeps the settings' router as it is, plus the seed.
    public static RandomState create(NoiseGeneratorSettings settings, HolderGetter<NormalNoise.NoiseParameters> noises, long seed) {
        return new RandomState(settings.noiseRouter(), seed);
    }

    public NoiseRouter router() {
        return router;
    }

    public Climate.Sampler sampler() {
        return sampler;
    }

    public long seed() {
        return seed;
    }
}
