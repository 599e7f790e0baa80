package com.altetia.tectoniclayers.stack;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.altetia.tectoniclayers.stack.StackConfigStore.StackConfigData;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.neoforged.fml.loading.FMLPaths;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StackConfigStoreTest {
    private static final String END = "minecraft:the_end";
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";
    private static final List<String> DEFAULT_STACK = List.of(END, OVERWORLD, NETHER);

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void pointHostAtTestFolder() {
        // StackConfigStore resolves its file in a static initializer, so this must run first.
        FMLPaths.setGameDir(gameDir);
    }

    private static StackConfigData stack(List<String> ids) {
        return new StackConfigData(ids, OVERWORLD, Map.of(), null, null);
    }

    private static List<String> normalizedStack(String... ids) {
        return StackConfigData.normalize(stack(Arrays.asList(ids))).stackTopToBottom();
    }

    @Test
    void normalizeDropsBlankMalformedAndDuplicateIdsKeepingFirstPosition() {
        // Null, blank and unparseable ids vanish; ids are trimmed, lowercased and namespaced,
        // so "THE_END", "minecraft:the_end" and " the_end " are one id, kept where it first came.
        assertEquals(List.of(END, "mymod:deep", OVERWORLD, NETHER),
                normalizedStack(null, "", "   ", " THE_END ", "bad id!", "mymod:deep", "a:b:c",
                        "minecraft:the_end", "overworld", "Bad/Ns:x", "the_nether", "mymod:DEEP", "the_end"));
    }

    @Test
    void normalizeInsertsMissingOverworldSecondFromTop() {
        assertEquals(List.of(END, OVERWORLD, NETHER), normalizedStack(END, NETHER));
        // Second position, not the middle and not the bottom.
        assertEquals(List.of("mymod:a", OVERWORLD, "mymod:b", "mymod:c"),
                normalizedStack("mymod:a", "mymod:b", "mymod:c"));
        assertEquals(List.of(NETHER, OVERWORLD), normalizedStack(NETHER));
        // A stack that already has the Overworld keeps its order, even with the Overworld on top.
        assertEquals(List.of(OVERWORLD, NETHER), normalizedStack(OVERWORLD, NETHER));
    }

    @Test
    void overworldOnlyOrEmptyStackFallsBackToDefault() {
        assertEquals(DEFAULT_STACK, normalizedStack(OVERWORLD));
        assertEquals(DEFAULT_STACK, normalizedStack());
        // Only the Overworld survives once the bad ids are dropped.
        assertEquals(DEFAULT_STACK, normalizedStack(" ", "OverWorld", "not valid", "overworld"));
        assertEquals(DEFAULT_STACK, StackConfigData.normalize(stack(null)).stackTopToBottom());
        assertEquals(StackConfigData.defaultData(), StackConfigData.normalize(null));
    }

    @Test
    void spawnDimensionMustBeInTheStackElseOverworld() {
        List<String> stack = List.of(END, OVERWORLD, NETHER);
        // Normalized the same way as the stack ids, then kept when present.
        assertEquals(NETHER, spawnAfterNormalize(stack, " The_Nether "));
        assertEquals(OVERWORLD, spawnAfterNormalize(stack, "mymod:elsewhere"));
        assertEquals(OVERWORLD, spawnAfterNormalize(stack, "bad id!"));
        assertEquals(OVERWORLD, spawnAfterNormalize(stack, "  "));
        assertEquals(OVERWORLD, spawnAfterNormalize(stack, null));
        // The End is no longer stacked, so a spawn there falls back too.
        assertEquals(OVERWORLD, spawnAfterNormalize(List.of(OVERWORLD, NETHER), END));
    }

    private static String spawnAfterNormalize(List<String> stack, String spawn) {
        return StackConfigData.normalize(new StackConfigData(stack, spawn, Map.of(), null, null)).spawnDimensionId();
    }

    @Test
    void boundaryModesKeepOnlyKnownModesUppercased() {
        Map<String, String> raw = new LinkedHashMap<>();
        raw.put("minecraft:the_end->minecraft:overworld", " islands ");
        raw.put("minecraft:overworld->minecraft:the_nether", "Caves");
        raw.put("Mymod:A->B", "auto");
        raw.put("x->y", "BRIDGE");
        raw.put("x->z", "");
        raw.put("x->w", null);
        raw.put(null, "CAVES");
        Map<String, String> modes = StackConfigData.normalize(
                new StackConfigData(DEFAULT_STACK, OVERWORLD, raw, null, null)).boundaryModes();

        Map<String, String> expected = new HashMap<>();
        expected.put("minecraft:the_end->minecraft:overworld", "ISLANDS");
        expected.put("minecraft:overworld->minecraft:the_nether", "CAVES");
        expected.put("Mymod:A->B", "AUTO"); // keys are kept exactly as given
        assertEquals(expected, modes);
    }

    @Test
    void overworldHeightOverridesAreClamped() {
        // min is clamped to -2048..-16, max to 128..2048; null stays "no override".
        assertOverrides(-4000, 64, -2048, 128);
        assertOverrides(-10, 5000, -16, 2048);
        assertOverrides(-2048, 2048, -2048, 2048);
        assertOverrides(-16, 128, -16, 128);
        assertOverrides(-100, 300, -100, 300);
        StackConfigData none = StackConfigData.normalize(new StackConfigData(DEFAULT_STACK, OVERWORLD, Map.of(), null, null));
        assertNull(none.overworldMinYOverride());
        assertNull(none.overworldMaxYOverride());
    }

    private static void assertOverrides(int min, int max, int expectedMin, int expectedMax) {
        StackConfigData data = StackConfigData.normalize(new StackConfigData(DEFAULT_STACK, OVERWORLD, Map.of(), min, max));
        assertEquals(expectedMin, data.overworldMinYOverride(), "min " + min);
        assertEquals(expectedMax, data.overworldMaxYOverride(), "max " + max);
    }

    @Test
    void saveThenLoadFromTheFileGivesTheSameData() throws Exception {
        StackConfigData saved = new StackConfigData(
                List.of("mymod:sky", END, OVERWORLD, "mymod:deep"),
                "mymod:deep",
                Map.of("mymod:sky->minecraft:the_end", "CAVES", "minecraft:overworld->mymod:deep", "ISLANDS"),
                -512,
                640);
        StackConfigStore.save(saved);

        Path file = gameDir.resolve("config").resolve("tectoniclayers-stack-planner.json");
        assertTrue(Files.isRegularFile(file), "stack file written under the test's config dir");

        // load() reads the file only while nothing is cached (a new game session). Nothing else
        // resets the cache, so clear it by reflection to make load() go through the file.
        Field cached = StackConfigStore.class.getDeclaredField("cached");
        cached.setAccessible(true);
        cached.set(null, null);
        StackConfigStore.setSelectedForNextWorld(StackConfigData.defaultData());

        assertEquals(saved, StackConfigStore.load());
        // Loading also resets the next-world selection to what was read.
        assertEquals(saved, StackConfigStore.selectedForNextWorld());
    }
}
