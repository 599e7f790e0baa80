// Stand-in for the host's net.minecraft.world.level.material.FlowingFluid (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.material;

public abstract class FlowingFluid extends Fluid {
    private final boolean source;

    protected FlowingFluid(String id, boolean source) {
        super(id);
        this.source = source;
    }

    public abstract Fluid getSource();

    public abstract Fluid getFlowing();

    @Override
    protected boolean isSourceFluid() {
        return source;
    }

    @Override
    protected int defaultAmount() {
        return source ? 8 : 7;
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == getSource() || other == getFlowing();
    }

    public FluidState getSource(boolean falling) {
        return getSource().defaultFluidState();
    }

    // A flowing state with the given amount (1..8); amount 8 of the source fluid is the source itself.
    public FluidState getFlowing(int amount, boolean falling) {
        return new FluidState(getFlowing(), amount);
    }
}
