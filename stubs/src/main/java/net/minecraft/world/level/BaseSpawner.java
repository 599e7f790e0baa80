// Stand-in for the host's net.minecraft.world.level.BaseSpawner (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;

/** A mob spawner's settings; only the kind of entity it spawns is kept (nothing spawns here). */
public abstract class BaseSpawner {
    private EntityType<?> entityType;

    public void setEntityId(EntityType<?> type, Level level, RandomSource random, BlockPos pos) {
        this.entityType = type;
    }
}
