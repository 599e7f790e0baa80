// Stand-in for the host's net.minecraft.world.level.levelgen.GenerationStep (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

public class GenerationStep {
    // Feature decoration steps, in the order they run.
    public enum Decoration {
        RAW_GENERATION,
        LAKES,
        LOCAL_MODIFICATIONS,
        UNDERGROUND_STRUCTURES,
        SURFACE_STRUCTURES,
        STRONGHOLDS,
        UNDERGROUND_ORES,
        UNDERGROUND_DECORATION,
        FLUID_SPRINGS,
        VEGETAL_DECORATION,
        TOP_LAYER_MODIFICATION
    }
}
