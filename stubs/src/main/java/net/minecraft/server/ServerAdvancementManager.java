// Stand-in for the host's net.minecraft.server.ServerAdvancementManager (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.ResourceLocation;

/** The server's loaded advancements by id. */
public class ServerAdvancementManager {
    private final Map<ResourceLocation, AdvancementHolder> advancements = new LinkedHashMap<>();

    public void add(AdvancementHolder advancement) {
        advancements.put(advancement.id(), advancement);
    }

    public AdvancementHolder get(ResourceLocation id) {
        return advancements.get(id);
    }
}
