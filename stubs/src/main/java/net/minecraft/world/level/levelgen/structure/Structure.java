// Stand-in for the host's net.minecraft.world.level.levelgen.structure.Structure (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.HolderSet;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;

public abstract class Structure {
    private final HolderSet<Biome> biomes;
    private final GenerationStep.Decoration step;

    protected Structure(HolderSet<Biome> biomes, GenerationStep.Decoration step) {
        this.biomes = biomes;
        this.step = step;
    }

    // The biomes this structure may start in.
    public HolderSet<Biome> biomes() {
        return biomes;
    }

    // The decoration step its pieces are placed in.
    public GenerationStep.Decoration step() {
        return step;
    }
}
