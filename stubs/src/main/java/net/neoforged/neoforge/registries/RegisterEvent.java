// Stand-in for the host's net.neoforged.neoforge.registries.RegisterEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.neoforge.registries;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Posted on the mod bus once per registry. Entries registered for this event's registry are kept
 * (getEntries) and handed to the optional registrar the poster gave; others are ignored.
 */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;
    private final BiConsumer<ResourceLocation, Object> registrar;
    private final Map<ResourceLocation, Object> entries = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey, BiConsumer<ResourceLocation, Object> registrar) {
        this.registryKey = registryKey;
        this.registrar = registrar;
    }

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this(registryKey, (id, value) -> {
        });
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (!registryKey.equals(key)) {
            return;
        }
        T value = valueSupplier.get();
        if (entries.putIfAbsent(name, value) != null) {
            throw new IllegalStateException("Duplicate registration " + name + " in " + registryKey);
        }
        registrar.accept(name, value);
    }

    public Map<ResourceLocation, Object> getEntries() {
        return Collections.unmodifiableMap(entries);
    }
}
