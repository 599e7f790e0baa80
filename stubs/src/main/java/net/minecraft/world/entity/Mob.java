// Stand-in for the host's net.minecraft.world.entity.Mob (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Mob extends LivingEntity {
    private boolean persistenceRequired;
    private MobSpawnType spawnType;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
    }

    public boolean isPersistenceRequired() {
        return persistenceRequired;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }

    // Records why the mob spawned; no equipment or attributes are rolled here.
    public SpawnGroupData finalizeSpawn(Level level, DifficultyInstance difficulty, MobSpawnType spawnType, SpawnGroupData groupData) {
        this.spawnType = spawnType;
        return groupData;
    }

    // The blocks the mob's body occupies must be free of collision and fluid.
    public boolean checkSpawnObstruction(Level level) {
        BlockPos feet = blockPosition();
        int blocksTall = Math.max(1, (int) Math.ceil(getBbHeight()));
        for (int i = 0; i < blocksTall; i++) {
            BlockState state = level.getBlockState(feet.above(i));
            if (state.blocksMotion() || !state.getFluidState().isEmpty()) {
                return false;
            }
        }
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        super.addAdditionalSaveData(tag);
        tag.putBoolean("PersistenceRequired", persistenceRequired);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        super.readAdditionalSaveData(tag);
        persistenceRequired = tag.getBoolean("PersistenceRequired");
    }
}
