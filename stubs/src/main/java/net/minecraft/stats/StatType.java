// Stand-in for the host's net.minecraft.stats.StatType (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

// A kind of statistic; get(value) gives the one Stat for that value.
public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    public synchronized Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
