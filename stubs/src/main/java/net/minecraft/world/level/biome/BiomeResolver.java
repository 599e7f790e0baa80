// Stand-in for the host's net.minecraft.world.level.biome.BiomeResolver (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public interface BiomeResolver {
    // x, y and z are quart positions (block >> 2).
    Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler);
}
