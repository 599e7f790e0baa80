// Stand-in for the host's net.minecraft.client.multiplayer.ClientLevel (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.multiplayer;

import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.storage.LevelData;

/** The client's copy of the level the local player is in. */
public class ClientLevel extends Level {
    public ClientLevel(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
            LevelData levelData, long seed) {
        super(dimension, dimensionType, registryAccess, levelData, true, seed);
    }
}
