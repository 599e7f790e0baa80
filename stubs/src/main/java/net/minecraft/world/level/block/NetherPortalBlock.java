// Stand-in for the host's net.minecraft.world.level.block.NetherPortalBlock (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class NetherPortalBlock extends Block {
    public static final EnumProperty<Direction.Axis> AXIS =
            EnumProperty.create("axis", Direction.Axis.class, Direction.Axis.X, Direction.Axis.Z);

    public NetherPortalBlock(String id, Properties properties) {
        super(id, properties);
        addStateProperty(AXIS, Direction.Axis.X);
    }
}
