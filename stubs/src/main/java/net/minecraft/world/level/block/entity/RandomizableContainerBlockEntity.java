// Stand-in for the host's net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

// Containers keep only their loot table reference here (no items).
public abstract class RandomizableContainerBlockEntity extends BlockEntity {
    private String lootTable;
    private long lootTableSeed;

    protected RandomizableContainerBlockEntity(String typeId, BlockPos pos, BlockState state) {
        super(typeId, pos, state);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        lootTable = tag.contains("LootTable") ? tag.getString("LootTable") : null;
        lootTableSeed = tag.getLong("LootTableSeed");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (lootTable != null) {
            tag.putString("LootTable", lootTable);
            tag.putLong("LootTableSeed", lootTableSeed);
        }
    }
}
