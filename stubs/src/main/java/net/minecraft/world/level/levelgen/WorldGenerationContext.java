// Stand-in for the host's net.minecraft.world.level.levelgen.WorldGenerationContext (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class WorldGenerationContext {
    private final int minY;
    private final int height;

    // The vertical range generation works in, taken from the level (or chunk) being generated.
    public WorldGenerationContext(ChunkGenerator generator, LevelHeightAccessor level) {
        this.minY = level.getMinBuildHeight();
        this.height = level.getMaxBuildHeight() - level.getMinBuildHeight();
    }
}
