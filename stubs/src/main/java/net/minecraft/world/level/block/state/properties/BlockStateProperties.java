// Stand-in for the host's net.minecraft.world.level.block.state.properties.BlockStateProperties (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.state.properties;

public final class BlockStateProperties {
    public static final BooleanProperty WATERLOGGED = BooleanProperty.create("waterlogged");

    private BlockStateProperties() {
    }
}
