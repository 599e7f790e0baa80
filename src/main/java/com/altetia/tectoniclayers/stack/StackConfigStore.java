/*
 * Keeps the stack planner settings: the dimension order from top to bottom, the spawn dimension,
 * per-boundary modes and optional overworld height overrides. The data is read once from a JSON
 * file in the config folder, normalized and cached. Later loads, saves and next-world selections
 * work on copies of that cache. The stem helpers turn stored id strings into level stem keys and
 * find the dimensions right above and below the overworld, with End and Nether as defaults.
 */
package com.altetia.tectoniclayers.stack;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.dimension.LevelStem;
import net.neoforged.fml.loading.FMLPaths;

public final class StackConfigStore {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("tectoniclayers-stack-planner.json");

    /**
     * Null until the first load or save; after that it holds the normalized config, and load stops
     * reading the file.
     */
    private static StackConfigData cached;
    /**
     * The config that the next created world would use; each load and save overwrites it with the
     * stored config.
     */
    private static StackConfigData selectedForNextWorld = StackConfigData.defaultData();

    private StackConfigStore() {
    }

    public static StackConfigData load() {
        // Every return hands out a fresh copy, so callers who edit its list or map don't change
        // the cache.
        if (cached != null) {
            selectedForNextWorld = cached.copy();
            return cached.copy();
        }

        if (Files.exists(FILE)) {
            try {
                String json = Files.readString(FILE, StandardCharsets.UTF_8);
                // An empty file parses to null, which normalize turns into the defaults.
                StackConfigData loaded = GSON.fromJson(json, StackConfigData.class);
                cached = StackConfigData.normalize(loaded);
                selectedForNextWorld = cached.copy();
                return cached.copy();
            } catch (IOException | JsonSyntaxException ignored) {
                // fallback al default limpio
            }
        }

        // Reached when the file is missing or cannot be read or parsed. The defaults are cached
        // but not written back, so later loads in this session use them without touching the file.
        cached = StackConfigData.defaultData();
        selectedForNextWorld = cached.copy();
        return cached.copy();
    }

    public static void save(StackConfigData value) {
        // The value is normalized before the cache and the file see it, so the file only ever
        // holds normalized data.
        cached = StackConfigData.normalize(value);
        selectedForNextWorld = cached.copy();
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(cached), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // en fallo de IO se conserva la copia en memoria
        }
    }

    public static StackConfigData selectedForNextWorld() {
        return selectedForNextWorld.copy();
    }

    public static void setSelectedForNextWorld(StackConfigData value) {
        selectedForNextWorld = StackConfigData.normalize(value);
    }

    public static ResourceKey<LevelStem> toStem(String id) {
        // Ids that fail to parse count as the overworld.
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return LevelStem.OVERWORLD;
        }
        return ResourceKey.create(Registries.LEVEL_STEM, rl);
    }

    public static String connectionKey(String upperId, String lowerId) {
        // Example: minecraft:the_end and minecraft:overworld give
        // minecraft:the_end->minecraft:overworld.
        return upperId + "->" + lowerId;
    }

    public static boolean containsStem(StackConfigData data, ResourceKey<LevelStem> stem) {
        return data.stackTopToBottom().contains(stem.location().toString());
    }

    public static ResourceKey<LevelStem> stemAboveOverworldOrNull(StackConfigData data) {
        List<ResourceKey<LevelStem>> order = data.stackTopToBottom().stream()
                .map(StackConfigStore::toStem)
                .toList();
        // Index 0 means the overworld is on top and -1 means it is absent; both give null. With
        // End, Overworld, Nether the result is the End.
        int idx = order.indexOf(LevelStem.OVERWORLD);
        if (idx <= 0) {
            return null;
        }
        return order.get(idx - 1);
    }

    public static ResourceKey<LevelStem> stemBelowOverworldOrNull(StackConfigData data) {
        List<ResourceKey<LevelStem>> order = data.stackTopToBottom().stream()
                .map(StackConfigStore::toStem)
                .toList();
        int idx = order.indexOf(LevelStem.OVERWORLD);
        // Null when the overworld is absent or last in the stack; with End, Overworld, Nether the
        // result is the Nether.
        if (idx < 0 || idx >= order.size() - 1) {
            return null;
        }
        return order.get(idx + 1);
    }

    public static ResourceKey<LevelStem> stemAboveOverworld(StackConfigData data) {
        ResourceKey<LevelStem> stem = stemAboveOverworldOrNull(data);
        return stem != null ? stem : LevelStem.END;
    }

    public static ResourceKey<LevelStem> stemBelowOverworld(StackConfigData data) {
        ResourceKey<LevelStem> stem = stemBelowOverworldOrNull(data);
        return stem != null ? stem : LevelStem.NETHER;
    }

    /**
     * Ids are stored as strings such as minecraft:overworld; normalize yields immutable lists and
     * maps, and copy yields mutable ones.
     */
    public record StackConfigData(
            List<String> stackTopToBottom,
            String spawnDimensionId,
            Map<String, String> boundaryModes,
            Integer overworldMinYOverride,
            Integer overworldMaxYOverride
    ) {
        public static StackConfigData defaultData() {
            return new StackConfigData(
                    List.of(
                            LevelStem.END.location().toString(),
                            LevelStem.OVERWORLD.location().toString(),
                            LevelStem.NETHER.location().toString()
                    ),
                    LevelStem.OVERWORLD.location().toString(),
                    Map.of(),
                    null,
                    null
            );
        }

        public static StackConfigData normalize(StackConfigData raw) {
            if (raw == null) {
                return defaultData();
            }

            List<String> stack = new ArrayList<>();
            if (raw.stackTopToBottom != null) {
                for (String id : raw.stackTopToBottom) {
                    String normalized = normalizeId(id);
                    if (normalized != null && !stack.contains(normalized)) {
                        stack.add(normalized);
                    }
                }
            }
            // The overworld is inserted after the first entry, or first in an empty list:
            // [the_nether] becomes [the_nether, overworld]. A stack left holding only the
            // overworld is replaced by the default End, Overworld, Nether order.
            if (!stack.contains(LevelStem.OVERWORLD.location().toString())) {
                stack.add(Math.min(1, stack.size()), LevelStem.OVERWORLD.location().toString());
            }
            if (stack.size() == 1) {
                stack = new ArrayList<>(defaultData().stackTopToBottom);
            }

            String spawn = normalizeId(raw.spawnDimensionId);
            // A missing or unknown spawn id falls back to the overworld, which the steps above
            // always leave in the stack.
            if (spawn == null || !stack.contains(spawn)) {
                spawn = stack.contains(LevelStem.OVERWORLD.location().toString())
                        ? LevelStem.OVERWORLD.location().toString()
                        : stack.get(0);
            }

            Map<String, String> modes = new LinkedHashMap<>();
            if (raw.boundaryModes != null) {
                // Keys are kept as given. Values are trimmed and upper-cased and kept only if they
                // are AUTO, ISLANDS or CAVES: " caves " becomes CAVES and "lava" is dropped.
                for (Map.Entry<String, String> e : raw.boundaryModes.entrySet()) {
                    if (e.getKey() == null || e.getValue() == null) {
                        continue;
                    }
                    String normalizedValue = e.getValue().trim().toUpperCase(Locale.ROOT);
                    if ("AUTO".equals(normalizedValue) || "ISLANDS".equals(normalizedValue) || "CAVES".equals(normalizedValue)) {
                        modes.put(e.getKey(), normalizedValue);
                    }
                }
            }

            // Overrides are clamped and null stays null: a minimum of -4000 becomes -2048, and a
            // maximum of 64 becomes 128.
            Integer minOverride = normalizeOverride(raw.overworldMinYOverride, -2048, -16);
            Integer maxOverride = normalizeOverride(raw.overworldMaxYOverride, 128, 2048);

            return new StackConfigData(List.copyOf(stack), spawn, Map.copyOf(modes), minOverride, maxOverride);
        }

        public StackConfigData copy() {
            // The collections go into new mutable lists and maps; their string elements are
            // shared.
            return new StackConfigData(
                    new ArrayList<>(this.stackTopToBottom),
                    this.spawnDimensionId,
                    new LinkedHashMap<>(this.boundaryModes),
                    this.overworldMinYOverride,
                    this.overworldMaxYOverride
            );
        }

        private static String normalizeId(String raw) {
            if (raw == null || raw.isBlank()) {
                return null;
            }
            // Input is trimmed and lower-cased before parsing, and an id without a namespace gets
            // minecraft's, so " The_Nether " becomes minecraft:the_nether.
            ResourceLocation rl = ResourceLocation.tryParse(raw.trim().toLowerCase(Locale.ROOT));
            return rl == null ? null : rl.toString();
        }

        private static Integer normalizeOverride(Integer value, int min, int max) {
            if (value == null) {
                return null;
            }
            return Math.max(min, Math.min(max, value));
        }
    }
}
