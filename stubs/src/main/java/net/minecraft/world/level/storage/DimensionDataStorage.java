// Stand-in for the host's net.minecraft.world.level.storage.DimensionDataStorage (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One SavedData instance per name, read from "<name>.dat" in the data folder on first use and
 * written back there by save() when dirty. The file holds {data: <saved tag>}.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.registries = registries;
    }

    private Path file(String name) {
        return dataFolder.resolve(name + ".dat");
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    /** The instance for this name: cached, else read from its file, else null. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData cached = cache.get(name);
        if (cached == null && Files.isRegularFile(file(name))) {
            try {
                CompoundTag root = NbtIo.readCompressed(file(name));
                cached = factory.deserializer().apply(root.getCompound("data"), registries);
                cache.put(name, cached);
            } catch (IOException e) {
                throw new UncheckedIOException("Could not read saved data " + file(name), e);
            }
        }
        return (T) cached;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
    }

    /** Writes every dirty instance to its file and marks it clean. */
    public void save() {
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            SavedData data = entry.getValue();
            if (!data.isDirty()) {
                continue;
            }
            CompoundTag root = new CompoundTag();
            root.put("data", data.save(new CompoundTag(), registries));
            try {
                NbtIo.writeCompressed(root, file(entry.getKey()));
            } catch (IOException e) {
                throw new UncheckedIOException("Could not write saved data " + file(entry.getKey()), e);
            }
            data.setDirty(false);
        }
    }
}
