// Stand-in for the host's net.minecraft.world.level.block.BedBlock (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;

public class BedBlock extends Block {
    public static final DirectionProperty FACING =
            DirectionProperty.create("facing", Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST);
    public static final EnumProperty<BedPart> PART = EnumProperty.create("part", BedPart.class);

    public BedBlock(String id, Properties properties) {
        super(id, properties);
        // Facing and part are the only states here; the game's bed also has an occupied state.
        addStateProperty(FACING, Direction.NORTH);
        addStateProperty(PART, BedPart.FOOT);
    }
}
