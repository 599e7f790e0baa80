// Stand-in for the host's net.minecraft.advancements.critereon.ChangeDimensionTrigger (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.advancements.critereon;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

// Passes each dimension change to the registered listeners (the advancement criteria that watch it).
public class ChangeDimensionTrigger {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void trigger(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to) {
        for (Listener listener : listeners) {
            listener.changed(player, from, to);
        }
    }

    @FunctionalInterface
    public interface Listener {
        void changed(ServerPlayer player, ResourceKey<Level> from, ResourceKey<Level> to);
    }
}
