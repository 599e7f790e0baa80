// Stand-in for the host's net.minecraft.world.level.block.LiquidBlock (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;

// Water and lava blocks. LEVEL 0 is a source; 1..7 flow with less fluid; 8 and above fall (full amount).
public class LiquidBlock extends Block {
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 0, 15);

    private final FlowingFluid fluid;

    public LiquidBlock(String id, FlowingFluid fluid, Properties properties) {
        super(id, properties);
        this.fluid = fluid;
        addStateProperty(LEVEL, 0);
    }

    @Override
    public FluidState getFluidState(BlockState state) {
        int level = state.getValue(LEVEL);
        if (level == 0) {
            return fluid.getSource().defaultFluidState();
        }
        return fluid.getFlowing(level >= 8 ? 8 : 8 - level, level >= 8);
    }
}
