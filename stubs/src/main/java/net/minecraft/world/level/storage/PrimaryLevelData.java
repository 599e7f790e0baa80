// Stand-in for the host's net.minecraft.world.level.storage.PrimaryLevelData (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.storage;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.levelgen.WorldOptions;

/** Plain world data: options, spawn position and the dragon fight tag. */
public class PrimaryLevelData implements LevelData, WorldData {
    private final WorldOptions worldOptions;
    private final FeatureFlagSet enabledFeatures = FeatureFlagSet.of();
    private CompoundTag endDragonFight = new CompoundTag();
    private BlockPos spawnPos = new BlockPos(0, 64, 0);

    public PrimaryLevelData(WorldOptions worldOptions) {
        this.worldOptions = worldOptions;
    }

    @Override
    public WorldOptions worldGenOptions() {
        return worldOptions;
    }

    @Override
    public LevelData overworldData() {
        return this;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return enabledFeatures;
    }

    @Override
    public CompoundTag endDragonFightData() {
        return endDragonFight;
    }

    @Override
    public BlockPos getSpawnPos() {
        return spawnPos;
    }
}
