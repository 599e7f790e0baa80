// Stand-in for the host's net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.state.BlockState;

public class TheEndGatewayBlockEntity extends BlockEntity {
    private BlockPos exitPortal;
    private boolean exactTeleport;

    public TheEndGatewayBlockEntity(BlockPos pos, BlockState state) {
        super("minecraft:end_gateway", pos, state);
    }

    public void setExitPosition(BlockPos exitPortal, boolean exactTeleport) {
        this.exitPortal = exitPortal;
        this.exactTeleport = exactTeleport;
    }

    public BlockPos getExitPosition() {
        return exitPortal;
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        exitPortal = tag.contains("ExitX")
                ? new BlockPos(tag.getInt("ExitX"), tag.getInt("ExitY"), tag.getInt("ExitZ"))
                : null;
        exactTeleport = tag.getBoolean("ExactTeleport");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // The exit is written as three int keys and no age is kept, while the game's gateway
        // stores its exit under one key and also saves its age.
        if (exitPortal != null) {
            tag.putInt("ExitX", exitPortal.getX());
            tag.putInt("ExitY", exitPortal.getY());
            tag.putInt("ExitZ", exitPortal.getZ());
        }
        tag.putBoolean("ExactTeleport", exactTeleport);
    }
}
