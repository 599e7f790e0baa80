// Stand-in for the host's net.minecraft.world.level.levelgen.NoiseGeneratorSettings (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import com.mojang.serialization.Codec;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Holds the same eleven values and accessors as Minecraft's settings, but as a final class rather
 * than a record, so equals and hashCode compare identity instead of the values, and toString shows
 * none of them.
 */
public final class NoiseGeneratorSettings {
    // Settings given inline or by registry id; nothing is decoded here.
    public static final Codec<Holder<NoiseGeneratorSettings>> CODEC = new Codec<>() {
        @Override
        public String toString() {
            return "NoiseGeneratorSettings";
        }
    };

    /**
     * Three of the settings keys Minecraft defines; its large biomes, amplified, caves and
     * floating islands keys do not exist here.
     */
    public static final ResourceKey<NoiseGeneratorSettings> OVERWORLD = key("overworld");
    public static final ResourceKey<NoiseGeneratorSettings> NETHER = key("nether");
    public static final ResourceKey<NoiseGeneratorSettings> END = key("end");

    private final NoiseSettings noiseSettings;
    private final BlockState defaultBlock;
    private final BlockState defaultFluid;
    private final NoiseRouter noiseRouter;
    private final SurfaceRules.RuleSource surfaceRule;
    private final List<Climate.ParameterPoint> spawnTarget;
    private final int seaLevel;
    private final boolean disableMobGeneration;
    private final boolean aquifersEnabled;
    private final boolean oreVeinsEnabled;
    private final boolean useLegacyRandomSource;

    public NoiseGeneratorSettings(NoiseSettings noiseSettings, BlockState defaultBlock, BlockState defaultFluid,
            NoiseRouter noiseRouter, SurfaceRules.RuleSource surfaceRule, List<Climate.ParameterPoint> spawnTarget,
            int seaLevel, boolean disableMobGeneration, boolean aquifersEnabled, boolean oreVeinsEnabled,
            boolean useLegacyRandomSource) {
        this.noiseSettings = noiseSettings;
        this.defaultBlock = defaultBlock;
        this.defaultFluid = defaultFluid;
        this.noiseRouter = noiseRouter;
        this.surfaceRule = surfaceRule;
        this.spawnTarget = spawnTarget;
        this.seaLevel = seaLevel;
        this.disableMobGeneration = disableMobGeneration;
        this.aquifersEnabled = aquifersEnabled;
        this.oreVeinsEnabled = oreVeinsEnabled;
        this.useLegacyRandomSource = useLegacyRandomSource;
    }

    private static ResourceKey<NoiseGeneratorSettings> key(String name) {
        return ResourceKey.create(Registries.NOISE_SETTINGS, ResourceLocation.withDefaultNamespace(name));
    }

    public NoiseSettings noiseSettings() { return noiseSettings; }
    public BlockState defaultBlock() { return defaultBlock; }
    public BlockState defaultFluid() { return defaultFluid; }
    public NoiseRouter noiseRouter() { return noiseRouter; }
    public SurfaceRules.RuleSource surfaceRule() { return surfaceRule; }
    public List<Climate.ParameterPoint> spawnTarget() { return spawnTarget; }
    public int seaLevel() { return seaLevel; }
    public boolean disableMobGeneration() { return disableMobGeneration; }
    public boolean aquifersEnabled() { return aquifersEnabled; }
    public boolean oreVeinsEnabled() { return oreVeinsEnabled; }
    public boolean useLegacyRandomSource() { return useLegacyRandomSource; }
}
