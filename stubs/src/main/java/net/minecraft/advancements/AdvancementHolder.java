// Stand-in for the host's net.minecraft.advancements.AdvancementHolder (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

// An advancement: its id and the names of the criteria that complete it.
public class AdvancementHolder {
    private final ResourceLocation id;
    private final List<String> criteria;

    public AdvancementHolder(ResourceLocation id, List<String> criteria) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
    }

    public ResourceLocation id() {
        return id;
    }

    public List<String> criteria() {
        return criteria;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AdvancementHolder other && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id.toString();
    }
}
