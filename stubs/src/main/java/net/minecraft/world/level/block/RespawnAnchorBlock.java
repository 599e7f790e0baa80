// Stand-in for the host's net.minecraft.world.level.block.RespawnAnchorBlock (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.IntegerProperty;

public class RespawnAnchorBlock extends Block {
    public static final IntegerProperty CHARGE = IntegerProperty.create("charges", 0, 4);

    public RespawnAnchorBlock(String id, Properties properties) {
        super(id, properties);
        addStateProperty(CHARGE, 0);
    }
}
