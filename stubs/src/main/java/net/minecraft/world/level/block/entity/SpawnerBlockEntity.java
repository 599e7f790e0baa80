// Stand-in for the host's net.minecraft.world.level.block.entity.SpawnerBlockEntity (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.block.state.BlockState;

public class SpawnerBlockEntity extends BlockEntity {
    private final BaseSpawner spawner = new BaseSpawner() {
    };

    public SpawnerBlockEntity(BlockPos pos, BlockState state) {
        super("minecraft:mob_spawner", pos, state);
    }

    public BaseSpawner getSpawner() {
        return spawner;
    }
}
