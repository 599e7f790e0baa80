// Stand-in for the host's net.minecraft.world.level.material.Fluid (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.material;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public abstract class Fluid {
    private final String id;
    private final Set<TagKey<Fluid>> tags = new HashSet<>();
    private FluidState defaultState;

    protected Fluid(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public FluidState defaultFluidState() {
        if (defaultState == null) {
            defaultState = new FluidState(this, defaultAmount());
        }
        return defaultState;
    }

    protected int defaultAmount() {
        return 0;
    }

    // Whether states of this fluid are sources (still water/lava rather than flowing).
    protected boolean isSourceFluid() {
        return false;
    }

    public boolean isSource(FluidState state) {
        return isSourceFluid();
    }

    public boolean isSame(Fluid other) {
        return other == this;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tags.contains(tag);
    }

    void addTag(TagKey<Fluid> tag) {
        tags.add(tag);
    }

    // Scheduled fluid tick; the stand-in does not spread fluids.
    protected void tick(Level level, BlockPos pos, FluidState state) {
    }

    @Override
    public String toString() {
        return id;
    }
}
