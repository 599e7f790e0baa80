// Stand-in for the host's net.minecraft.world.level.chunk.ProtoChunk (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Registry;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.Biome;

/**
 * A standalone chunk with its own blocks, bounds and biomes, not part of any level. The upgrade
 * data, biome registry and blending data (the last typed loosely; nothing blends here) are not kept.
 */
public class ProtoChunk extends ChunkAccess {
    public ProtoChunk(ChunkPos pos, UpgradeData upgradeData, LevelHeightAccessor heightAccessor,
                      Registry<Biome> biomeRegistry, Object blendingData) {
        super(pos, heightAccessor);
    }
}
