// Stand-in for the host's net.minecraft.world.flag.FeatureFlagSet (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.flag;

import java.util.Set;

// A set of enabled feature flag names; the stand-in host enables only "vanilla".
public final class FeatureFlagSet {
    private final Set<String> flags;

    private FeatureFlagSet(Set<String> flags) {
        this.flags = flags;
    }

    public static FeatureFlagSet of(String... flags) {
        return new FeatureFlagSet(Set.of(flags));
    }

    public boolean contains(String flag) {
        return flags.contains(flag);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FeatureFlagSet other && flags.equals(other.flags);
    }

    @Override
    public int hashCode() {
        return flags.hashCode();
    }

    @Override
    public String toString() {
        return "FeatureFlagSet" + flags;
    }
}
