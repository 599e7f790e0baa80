// Stand-in for the host's net.minecraft.world.level.biome.BiomeGenerationSettings (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.biome;

import java.util.List;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

public class BiomeGenerationSettings {
    public static final BiomeGenerationSettings EMPTY = new BiomeGenerationSettings(List.of());

    // One set of placed features per decoration step, in step order.
    private final List<HolderSet<PlacedFeature>> features;

    public BiomeGenerationSettings(List<HolderSet<PlacedFeature>> features) {
        this.features = List.copyOf(features);
    }

    public List<HolderSet<PlacedFeature>> features() {
        return features;
    }
}
