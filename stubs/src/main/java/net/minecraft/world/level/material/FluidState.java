// Stand-in for the host's net.minecraft.world.level.material.FluidState (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.material;

import java.util.Objects;

import net.minecraft.tags.TagKey;

// A fluid plus its amount (8 for a source); a value.
public final class FluidState {
    private final Fluid type;
    private final int amount;

    public FluidState(Fluid type, int amount) {
        this.type = type;
        this.amount = amount;
    }

    public Fluid getType() {
        return type;
    }

    public boolean isEmpty() {
        return type == Fluids.EMPTY;
    }

    public boolean isSource() {
        return type.isSource(this);
    }

    public boolean is(TagKey<Fluid> tag) {
        return type.is(tag);
    }

    public boolean is(Fluid fluid) {
        return type == fluid;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FluidState other && other.type == type && other.amount == amount;
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, amount);
    }

    @Override
    public String toString() {
        return type + "[amount=" + amount + "]";
    }
}
