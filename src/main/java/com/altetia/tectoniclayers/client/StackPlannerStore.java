/*
 * Loads and saves the stack planner settings as pretty-printed JSON in the config directory and
 * keeps one normalized copy in memory. load reads the file only until a value is cached, and falls
 * back to defaults when the file is missing, unreadable or malformed. save normalizes the data,
 * replaces the cache and then writes the file, ignoring write failures. Callers always receive a
 * mutable copy, so their edits never reach the cached immutable collections.
 */
package com.altetia.tectoniclayers.client;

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

/**
 * Persiste el Stack Planner (orden arriba→abajo, dimension de spawn y modos de conexion).
 * Ruta: {@code FMLPaths.CONFIGDIR/tectoniclayers-stack-planner.json}.
 */
public final class StackPlannerStore {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private static final Path FILE =
            FMLPaths.CONFIGDIR.get().resolve("tectoniclayers-stack-planner.json");

    /**
     * Null until the first load or save; after that it holds normalized data.
     */
    private static StackPlannerData cached = null;

    private StackPlannerStore() {}

    public static StackPlannerData load() {
        if (cached != null) {
            return cached.copy();
        }
        if (Files.exists(FILE)) {
            try {
                String json = Files.readString(FILE, StandardCharsets.UTF_8);
                StackPlannerData parsed = GSON.fromJson(json, StackPlannerData.class);
                // A null parse result also ends up as defaults, because normalize maps null to
                // defaultData.
                cached = StackPlannerData.normalize(parsed);
                return cached.copy();
            } catch (IOException | JsonSyntaxException ignored) {
                /* fallo silencioso → defaults */
            }
        }
        cached = StackPlannerData.defaultData();
        return cached.copy();
    }

    public static void save(StackPlannerData data) {
        // The cache is updated before the write, so a failed write still leaves this session's
        // later loads returning the saved data.
        cached = StackPlannerData.normalize(data);
        try {
            Files.createDirectories(FILE.getParent());
            Files.writeString(FILE, GSON.toJson(cached), StandardCharsets.UTF_8);
        } catch (IOException ignored) {
        }
    }

    public record StackPlannerData(
            List<String> stackTopToBottom,
            String spawnDimensionId,
            Map<String, String> boundaryModes) {

        public static StackPlannerData defaultData() {
            return new StackPlannerData(
                    List.of(
                            LevelStem.END.location().toString(),
                            LevelStem.OVERWORLD.location().toString(),
                            LevelStem.NETHER.location().toString()),
                    LevelStem.OVERWORLD.location().toString(),
                    Map.of());
        }

        /**
         * Produces a stack with no duplicates that always contains the Overworld, a spawn that
         * names one of its layers, and only boundary modes whose values parse as
         * StackConnectionMode.
         */
        public static StackPlannerData normalize(StackPlannerData raw) {
            if (raw == null) {
                return defaultData();
            }
            List<String> stack = new ArrayList<>();
            if (raw.stackTopToBottom != null) {
                for (String id : raw.stackTopToBottom) {
                    String normalized = normalizeId(id);
                    // Invalid ids are dropped, and for repeated ids only the first occurrence
                    // keeps its position.
                    if (normalized != null && !stack.contains(normalized)) {
                        stack.add(normalized);
                    }
                }
            }
            if (!stack.contains(LevelStem.OVERWORLD.location().toString())) {
                // The Overworld goes second, or first if the list is empty; for example [the_end,
                // the_nether] becomes [the_end, overworld, the_nether].
                stack.add(Math.min(1, stack.size()), LevelStem.OVERWORLD.location().toString());
            }
            // At this point a one-entry stack can only be the Overworld, so it is replaced by the
            // default End, Overworld, Nether order.
            if (stack.size() == 1) {
                stack = new ArrayList<>(defaultData().stackTopToBottom);
            }

            String spawn = normalizeId(raw.spawnDimensionId);
            // A spawn that is missing or not in the stack falls back to the Overworld, which the
            // steps above keep in the stack.
            if (spawn == null || !stack.contains(spawn)) {
                spawn = stack.contains(LevelStem.OVERWORLD.location().toString())
                        ? LevelStem.OVERWORLD.location().toString()
                        : stack.get(0);
            }

            Map<String, String> modes = new LinkedHashMap<>();
            if (raw.boundaryModes != null) {
                for (Map.Entry<String, String> entry : raw.boundaryModes.entrySet()) {
                    if (entry.getKey() == null || entry.getValue() == null) {
                        continue;
                    }
                    try {
                        // valueOf is used only to validate; an unknown name throws and its entry
                        // is skipped, while " islands " is stored as "ISLANDS". Keys are not
                        // checked.
                        StackConnectionMode.valueOf(entry.getValue().trim().toUpperCase(Locale.ROOT));
                        modes.put(entry.getKey(), entry.getValue().trim().toUpperCase(Locale.ROOT));
                    } catch (IllegalArgumentException ignored) {
                    }
                }
            }

            return new StackPlannerData(List.copyOf(stack), spawn, Map.copyOf(modes));
        }

        public StackPlannerData copy() {
            return new StackPlannerData(
                    new ArrayList<>(stackTopToBottom),
                    spawnDimensionId,
                    new LinkedHashMap<>(boundaryModes));
        }

        /**
         * Trims and lowercases before parsing, so " Minecraft:The_End " becomes
         * "minecraft:the_end", and a bare "the_end" gets the minecraft namespace; unparseable text
         * gives null.
         */
        private static String normalizeId(String id) {
            if (id == null || id.isBlank()) {
                return null;
            }
            ResourceLocation parsed = ResourceLocation.tryParse(id.trim().toLowerCase(Locale.ROOT));
            return parsed == null ? null : parsed.toString();
        }
    }

    /**
     * Unlike normalizeId, this does no trimming or lowercasing, and any unparseable id yields the
     * Overworld stem.
     */
    public static ResourceKey<LevelStem> toStem(String id) {
        ResourceLocation rl = ResourceLocation.tryParse(id);
        if (rl == null) {
            return LevelStem.OVERWORLD;
        }
        return ResourceKey.create(Registries.LEVEL_STEM, rl);
    }

    /**
     * For example, ("minecraft:the_end", "minecraft:overworld") gives
     * "minecraft:the_end->minecraft:overworld".
     */
    public static String connectionKey(String upperId, String lowerId) {
        return upperId + "->" + lowerId;
    }
}
