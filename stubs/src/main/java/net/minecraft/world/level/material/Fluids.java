// Stand-in for the host's net.minecraft.world.level.material.Fluids (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;

public class Fluids {
    public static final Fluid EMPTY = new Fluid("minecraft:empty") {
    };
    public static final FlowingFluid FLOWING_WATER = liquid("minecraft:flowing_water", false, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, FluidTags.WATER);
    public static final FlowingFluid WATER = liquid("minecraft:water", true, () -> Fluids.WATER, () -> Fluids.FLOWING_WATER, FluidTags.WATER);
    public static final FlowingFluid FLOWING_LAVA = liquid("minecraft:flowing_lava", false, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, FluidTags.LAVA);
    public static final FlowingFluid LAVA = liquid("minecraft:lava", true, () -> Fluids.LAVA, () -> Fluids.FLOWING_LAVA, FluidTags.LAVA);

    private static FlowingFluid liquid(String id, boolean source, Supplier<FlowingFluid> sourceFluid,
                                       Supplier<FlowingFluid> flowingFluid, TagKey<Fluid> tag) {
        FlowingFluid fluid = new FlowingFluid(id, source) {
            @Override
            public Fluid getSource() {
                return sourceFluid.get();
            }

            @Override
            public Fluid getFlowing() {
                return flowingFluid.get();
            }
        };
        // Each fluid carries only the one tag given here, fixed at creation, unlike Minecraft,
        // where fluids sit in the fluid registry and their tags are loaded from data.
        fluid.addTag(tag);
        return fluid;
    }
}
