// Stand-in for the host's net.minecraft.world.level.block.entity.ChestBlockEntity (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class ChestBlockEntity extends RandomizableContainerBlockEntity {
    public ChestBlockEntity(BlockPos pos, BlockState state) {
        super("minecraft:chest", pos, state);
    }
}
