// Stand-in for the host's net.minecraft.advancements.critereon.LocationPredicate (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.advancements.critereon;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

// Only the dimension part of the host's location predicate.
public class LocationPredicate {
    private final Optional<ResourceKey<Level>> dimension;

    public LocationPredicate(Optional<ResourceKey<Level>> dimension) {
        this.dimension = dimension;
    }

    public Optional<ResourceKey<Level>> dimension() {
        return dimension;
    }

    public boolean matches(ServerLevel level, double x, double y, double z) {
        return dimension.isEmpty() || level.dimension() == dimension.get();
    }
}
