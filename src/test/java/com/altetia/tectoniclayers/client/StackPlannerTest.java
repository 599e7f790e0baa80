/*
 * Drives the planner screen through its buttons and sliders after opening it from a fresh Create
 * World screen. It checks both the labels shown and what lands in the planner file and
 * tectonic.json. The tests run in their @Order and share one static game dir, so state carries
 * over: test 1 saves a floor of -1024, test 2 compares against that file, and test 5 still sees
 * -1024 before resetting it. Helpers find widgets by displayed label, and `rows()` picks out the
 * numbered layer rows. "Cancelar" is expected to leave the files alone, while "Guardar" writes the
 * plan and rewrites the global_terrain bounds.
 */
package com.altetia.tectoniclayers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The stack planner (TectonicLayersConfigScreen), opened from the Create World screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class StackPlannerTest {
    /**
     * Shared by all five ordered tests, so files written by one test are read by the later ones.
     */
    @TempDir
    static Path gameDir;
    static Minecraft mc;
    static Path plannerFile;
    static Path tectonicFile;

    @BeforeAll
    static void load() {
        ModLoader.load(Dist.CLIENT, gameDir);
        mc = Minecraft.getInstance();
        plannerFile = gameDir.resolve("config/tectoniclayers-stack-planner.json");
        tectonicFile = gameDir.resolve("config/tectonic.json");
    }

    static void openPlanner() {
        // Each call starts from a new Create World screen; `press` then requires exactly one
        // planner button.
        CreateWorldScreen.openFresh(mc, null);
        press("Configurar stack de dimensiones");
        assertInstanceOf(TectonicLayersConfigScreen.class, mc.screen);
    }

    static List<Button> buttons(String label) {
        return mc.screen.children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).toList();
    }

    static Button button(String label) {
        List<Button> found = buttons(label);
        // Fails unless exactly one child carries the label. Rows share labels such as "Subir",
        // "Bajar" and "Quitar", and those are reached through `buttons(...)` with the row index
        // instead.
        assertEquals(1, found.size(), label + " in " + mc.screen.children());
        return found.get(0);
    }

    static void press(String label) {
        button(label).onPress();
    }

    static List<String> labels(String regex) {
        // The cast assumes every child is an AbstractWidget. With the regex ".*", this lists every
        // child's label in screen order.
        return mc.screen.children().stream().map(w -> ((AbstractWidget) w).getMessage().getString())
                .filter(s -> s.matches(regex)).toList();
    }

    /** The layer rows, top to bottom. */
    static List<String> rows() {
        // Matches labels such as "2. Overworld  [ancla]": digits, a dot, a space, then anything.
        return labels("\\d+\\. .*");
    }

    static AbstractSliderButton slider(String label) {
        // Matches by prefix because the message carries the current value after the label, as in
        // "Piso Overworld: -1024".
        return mc.screen.children().stream()
                .filter(w -> w instanceof AbstractSliderButton s && s.getMessage().getString().startsWith(label))
                .map(AbstractSliderButton.class::cast).findFirst().orElseThrow();
    }

    static JsonObject json(Path file) throws Exception {
        return JsonParser.parseString(Files.readString(file)).getAsJsonObject();
    }

    static int tectonicBound(String key) throws Exception {
        // Reads a bound from the "global_terrain" object that the planner rewrites on save.
        return json(tectonicFile).getAsJsonObject("global_terrain").get(key).getAsInt();
    }

    @Test
    @Order(1)
    void floorSliderThenGuardarSavesThePlanRefreshesTectonicAndReturns() throws Exception {
        // Before any save the floor is -592, the bottom of the default Nether band.
        assertEquals(-592, tectonicBound("min_y"));
        openPlanner();
        // setValue takes a 0..1 slider fraction; here 0.5 is expected to show a floor of -1024.
        slider("Piso Overworld").setValue(0.5);
        assertEquals("Piso Overworld: -1024", slider("Piso Overworld").getMessage().getString());
        press("Guardar");

        assertInstanceOf(CreateWorldScreen.class, mc.screen);
        JsonObject saved = json(plannerFile);
        assertEquals(-1024, saved.get("overworldMinYOverride").getAsInt());
        // JsonArray.toString gives compact JSON, so this checks the stored top-to-bottom order
        // exactly.
        assertEquals("[\"minecraft:the_end\",\"minecraft:overworld\",\"minecraft:the_nether\"]",
                saved.get("stackTopToBottom").toString());
        // The Nether band's 256 blocks sit under the new floor.
        assertEquals(-1024 - 256, tectonicBound("min_y"));
    }

    @Test
    @Order(2)
    void layersMoveTheOverworldStaysAndSpawnFallsBackThenCancelarSavesNothing() throws Exception {
        // The file saved by test 1; cancelling must leave it byte-identical.
        String savedBefore = Files.readString(plannerFile);
        openPlanner();
        assertEquals(List.of("1. End", "2. Overworld  [ancla]", "3. Nether"), rows());
        // The top row cannot move up and the bottom row cannot move down, so those buttons are
        // inactive.
        assertFalse(buttons("Subir").get(0).active);
        assertFalse(buttons("Bajar").get(2).active);

        // Indices are row positions. Moving End down swaps it with the Overworld, and the third
        // row's "Subir" then lifts the Nether above End.
        buttons("Bajar").get(0).onPress();
        assertEquals(List.of("1. Overworld  [ancla]", "2. End", "3. Nether"), rows());
        buttons("Subir").get(2).onPress();
        assertEquals(List.of("1. Overworld  [ancla]", "2. Nether", "3. End"), rows());

        // The Overworld's Quitar is off, and pressing it anyway removes nothing.
        Button removeOverworld = buttons("Quitar").get(0);
        assertFalse(removeOverworld.active);
        removeOverworld.onPress();
        assertEquals(3, rows().size());

        // The spawn picker offers the stack's layers; the spawn falls back when its layer goes.
        press("Spawn inicial: Overworld");
        // The picker lists the stacked layers in their current row order, followed by "Volver".
        assertEquals(List.of("Overworld", "Nether", "End", "Volver"), labels(".*"));
        press("End");
        // Removes the third row, End, which was just chosen as spawn. The lookup below fails
        // unless the spawn label has reverted to the Overworld.
        buttons("Quitar").get(2).onPress();
        assertEquals(List.of("1. Overworld  [ancla]", "2. Nether"), rows());
        button("Spawn inicial: Overworld");

        press("Cancelar");
        assertInstanceOf(CreateWorldScreen.class, mc.screen);
        assertEquals(savedBefore, Files.readString(plannerFile));
        openPlanner();
        // Reopening shows the saved order again, so the moves, removal and spawn change never
        // reached the file.
        assertEquals(List.of("1. End", "2. Overworld  [ancla]", "3. Nether"), rows());
        press("Cancelar");
    }

    @Test
    @Order(3)
    void thePickerOffersTheDatapackDimensionNotInTheStackAndAddsItAtTheBottom() {
        openPlanner();
        press("+ Agregar dimension");
        // Only the datapack dimension is offered, because the other three are already stacked.
        assertEquals(List.of("Deep Caves (datapack:deep_caves)", "Volver"), labels(".*"));
        press("Volver");
        assertEquals(3, rows().size());

        press("+ Agregar dimension");
        press("Deep Caves (datapack:deep_caves)");
        // The added layer becomes row 4 at the bottom, which is index 3 in the list.
        assertEquals("4. Deep Caves (datapack:deep_caves)", rows().get(3));
        // Nothing is left to add.
        assertFalse(button("+ Agregar dimension").active);
        press("Cancelar");
    }

    @Test
    @Order(4)
    void eachBoundaryCyclesAutoIslasCuevasAndARemovedLayerForgetsItsModes() {
        openPlanner();
        // Each press moves the boundary to its next label: Auto, then Islas, then Cuevas, then
        // back to Auto, which the lookup at the end checks.
        press("Frontera End -> Overworld: Auto / Islas / vacio");
        press("Frontera End -> Overworld: Islas / vacio / Islas / vacio");
        press("Frontera End -> Overworld: Cuevas / mezcla / Cuevas / mezcla");
        button("Frontera End -> Overworld: Auto / Islas / vacio");

        // Moves Overworld->Nether off Auto. Removing the Nether drops that boundary, and re-adding
        // the Nether shows Auto again, so the chosen mode was not kept.
        press("Frontera Overworld -> Nether: Auto / Cuevas / mezcla");
        buttons("Quitar").get(2).onPress();
        assertEquals(List.of("Frontera End -> Overworld: Auto / Islas / vacio"), labels("Frontera.*"));
        press("+ Agregar dimension");
        press("Nether");
        button("Frontera Overworld -> Nether: Auto / Cuevas / mezcla");
        press("Cancelar");
    }

    @Test
    @Order(5)
    void slidersSnapTo16ResetToAutoAndGuardarSavesWhatIsShown() throws Exception {
        openPlanner();
        // A fraction of 0.11 is expected to land on 336 (21 × 16). The floor still shows the -1024
        // saved by test 1.
        slider("Techo Overworld").setValue(0.11);
        assertEquals("Techo Overworld: 336", slider("Techo Overworld").getMessage().getString());
        assertEquals("Piso Overworld: -1024", slider("Piso Overworld").getMessage().getString());
        // The first "R" belongs to the floor slider; resetting it shows "Auto (-336)" and leaves
        // the ceiling as it was.
        buttons("R").get(0).onPress();
        assertEquals("Piso Overworld: Auto (-336)", slider("Piso Overworld").getMessage().getString());
        assertEquals("Techo Overworld: 336", slider("Techo Overworld").getMessage().getString());
        // One press moves End->Overworld from Auto to Islas, which is saved as "ISLANDS".
        press("Frontera End -> Overworld: Auto / Islas / vacio");
        press("Guardar");

        JsonObject saved = json(plannerFile);
        // An Auto floor is saved as an absent key, not as a number.
        assertFalse(saved.has("overworldMinYOverride"));
        assertEquals(336, saved.get("overworldMaxYOverride").getAsInt());
        assertEquals("minecraft:overworld", saved.get("spawnDimensionId").getAsString());
        assertEquals("{\"minecraft:the_end->minecraft:overworld\":\"ISLANDS\"}", saved.get("boundaryModes").toString());
        // With the floor back on Auto, min_y returns to -592, and max_y puts 256 blocks above the
        // new ceiling: 336 + 256 = 592.
        assertEquals(-592, tectonicBound("min_y"));
        assertEquals(336 + 256, tectonicBound("max_y"));
    }
}
