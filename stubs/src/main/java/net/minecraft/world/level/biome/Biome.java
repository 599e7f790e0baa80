// Stand-in for the host's net.minecraft.world.level.biome.Biome (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.biome;

import java.util.Optional;

import net.minecraft.sounds.Music;

public final class Biome {
    private final MobSpawnSettings mobSettings;
    private final BiomeGenerationSettings generationSettings;
    private final Optional<Music> backgroundMusic;

    /**
     * Unlike Minecraft's Biome, no climate or special effects are kept. Music is passed in
     * directly, and null means none.
     */
    public Biome(MobSpawnSettings mobSettings, BiomeGenerationSettings generationSettings, Music backgroundMusic) {
        this.mobSettings = mobSettings;
        this.generationSettings = generationSettings;
        this.backgroundMusic = Optional.ofNullable(backgroundMusic);
    }

    public MobSpawnSettings getMobSettings() {
        return mobSettings;
    }

    public BiomeGenerationSettings getGenerationSettings() {
        return generationSettings;
    }

    public Optional<Music> getBackgroundMusic() {
        return backgroundMusic;
    }
}
