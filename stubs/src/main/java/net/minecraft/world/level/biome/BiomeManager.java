// Stand-in for the host's net.minecraft.world.level.biome.BiomeManager (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;

public class BiomeManager {
    private final NoiseBiomeSource noiseBiomeSource;
    private final long biomeZoomSeed;

    public BiomeManager(NoiseBiomeSource noiseBiomeSource, long biomeZoomSeed) {
        this.noiseBiomeSource = noiseBiomeSource;
        this.biomeZoomSeed = biomeZoomSeed;
    }

    // The zoom seed of a level with this world seed; no zoom is done here, so the seed is kept.
    public static long obfuscateSeed(long seed) {
        return seed;
    }

    // The biome of the quart cell holding the block; no zoom blending between cells is done here.
    public Holder<Biome> getBiome(BlockPos pos) {
        return noiseBiomeSource.getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    public interface NoiseBiomeSource {
        Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ);
    }
}
