// Stand-in for the host's net.minecraft.world.level.storage.WorldData (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.storage;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.levelgen.WorldOptions;

/** The world's saved settings: generation options, the overworld's level data and the dragon fight. */
public interface WorldData {
    WorldOptions worldGenOptions();

    LevelData overworldData();

    FeatureFlagSet enabledFeatures();

    /** The End dragon fight's saved state (kept as a tag here). */
    CompoundTag endDragonFightData();
}
