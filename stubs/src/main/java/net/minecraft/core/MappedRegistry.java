// Stand-in for the host's net.minecraft.core.MappedRegistry (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.core;

import java.util.AbstractMap;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

// A registry kept in insertion order: key -> holder, and value -> key for the reverse lookups.
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<ResourceLocation, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<T, ResourceKey<T>> keysByValue = new IdentityHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this.key = key;
    }

    /**
     * Unlike the host, this stub has no frozen state and takes a null value, after which get
     * throws. A value registered twice makes the later key win in getKey and getResourceKey. The
     * host rejects both a null value and a repeated value.
     */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        if (byKey.containsKey(entryKey)) {
            throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry " + key.location());
        }
        Holder.Reference<T> holder = new Holder.Reference<>(entryKey, value);
        byKey.put(entryKey, holder);
        byLocation.put(entryKey.location(), holder);
        keysByValue.put(value, entryKey);
        return holder;
    }

    public Holder.Reference<T> register(ResourceLocation id, T value) {
        return register(ResourceKey.create(key, id), value);
    }

    @Override
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    @Override
    public T get(ResourceKey<T> entryKey) {
        Holder.Reference<T> holder = entryKey == null ? null : byKey.get(entryKey);
        return holder == null ? null : holder.value();
    }

    @Override
    public T get(ResourceLocation id) {
        Holder.Reference<T> holder = id == null ? null : byLocation.get(id);
        return holder == null ? null : holder.value();
    }

    @Override
    public ResourceLocation getKey(T value) {
        ResourceKey<T> entryKey = keysByValue.get(value);
        return entryKey == null ? null : entryKey.location();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(keysByValue.get(value));
    }

    @Override
    public Optional<Holder.Reference<T>> getHolder(ResourceKey<T> entryKey) {
        return Optional.ofNullable(byKey.get(entryKey));
    }

    /**
     * This copies the keys as they are now, so later registrations do not show in it, whereas the
     * host returns a live unmodifiable view, as it also does for keySet.
     */
    @Override
    public Set<ResourceKey<T>> registryKeySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byKey.keySet()));
    }

    @Override
    public Set<ResourceLocation> keySet() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byLocation.keySet()));
    }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        return byKey.entrySet().stream()
                .map(e -> (Map.Entry<ResourceKey<T>, T>) new AbstractMap.SimpleImmutableEntry<>(e.getKey(), e.getValue().value()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    @Override
    public Stream<Holder.Reference<T>> holders() {
        return byKey.values().stream();
    }

    @Override
    public Iterator<T> iterator() {
        return stream().iterator();
    }

    @Override
    public HolderLookup.RegistryLookup<T> asLookup() {
        MappedRegistry<T> registry = this;
        return new HolderLookup.RegistryLookup<>() {
            @Override
            public ResourceKey<? extends Registry<? extends T>> key() {
                return registry.key;
            }

            @Override
            public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) {
                return registry.getHolder(entryKey);
            }

            @Override
            public Stream<Holder.Reference<T>> listElements() {
                return registry.holders();
            }
        };
    }

    @Override
    public String toString() {
        return "Registry[" + key.location() + "]";
    }
}
