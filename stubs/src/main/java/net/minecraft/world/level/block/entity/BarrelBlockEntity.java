// Stand-in for the host's net.minecraft.world.level.block.entity.BarrelBlockEntity (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends RandomizableContainerBlockEntity {
    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super("minecraft:barrel", pos, state);
    }
}
