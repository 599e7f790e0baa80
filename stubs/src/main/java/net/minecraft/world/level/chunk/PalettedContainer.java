// Stand-in for the host's net.minecraft.world.level.chunk.PalettedContainer (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Consumer;

/** A cube of size^3 values kept in a plain array (null where nothing was set). */
public class PalettedContainer<T> implements PalettedContainerRO<T> {
    private final int size;
    private final Object[] values;

    public PalettedContainer(int size) {
        this.size = size;
        this.values = new Object[size * size * size];
    }

    private int index(int x, int y, int z) {
        return (y * size + z) * size + x;
    }

    @SuppressWarnings("unchecked")
    @Override
    public T get(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    public void set(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void getAll(Consumer<T> consumer) {
        Set<Object> distinct = new LinkedHashSet<>();
        for (Object value : values) {
            if (value != null && distinct.add(value)) {
                consumer.accept((T) value);
            }
        }
    }
}
