// Stand-in for the host's net.minecraft.world.level.storage.LevelData (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;

public interface LevelData {
    BlockPos getSpawnPos();
}
