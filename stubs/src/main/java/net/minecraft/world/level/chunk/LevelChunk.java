// Stand-in for the host's net.minecraft.world.level.chunk.LevelChunk (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/** A chunk of a live level: its bounds are the level's and its biomes come from the level. */
public class LevelChunk extends ChunkAccess {
    private final Level level;

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos, level);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    @Override
    protected Holder<Biome> resolveNoiseBiome(int quartX, int quartY, int quartZ) {
        return level.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    /** Placing a state that carries a block entity creates that block entity. */
    @Override
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean isMoving) {
        BlockState old = super.setBlockState(pos, state, isMoving);
        if (old != null && state.hasBlockEntity() && getBlockEntity(pos) == null) {
            BlockEntity created = state.getBlock().newBlockEntity(pos.immutable(), state);
            if (created != null) {
                created.setLevel(level);
                setBlockEntity(pos, created);
            }
        }
        return old;
    }

    /** The block entity's data as it would be saved, or null when there is none. */
    public CompoundTag getBlockEntityNbtForSaving(BlockPos pos, HolderLookup.Provider registries) {
        BlockEntity blockEntity = getBlockEntity(pos);
        if (blockEntity != null) {
            return blockEntity.saveWithFullMetadata(registries);
        }
        CompoundTag pending = pendingBlockEntities.get(pos);
        return pending == null ? null : pending.copy();
    }
}
