/*
 * Checks that the Create World screen gets exactly one planner button, placed 6 pixels under the
 * "Allow Commands: OFF" button, horizontally at half the screen width minus 100, and above the
 * "Create New World" footer. Positions are checked at two GUI sizes, and a plain screen is checked
 * to get no such button.
 */
package com.altetia.tectoniclayers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Create World screen's "Configurar stack de dimensiones" button (WorldCreationPresetButton). */
class WorldCreationButtonTest {
    static final String LABEL = "Configurar stack de dimensiones";

    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void load() {
        ModLoader.load(Dist.CLIENT, gameDir);
        mc = Minecraft.getInstance();
    }

    static List<Button> buttons(String label) {
        return mc.screen.children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).toList();
    }

    @Test
    void createWorldGetsTheButtonBelowTheContentAndItOpensThePlanner() {
        // The GUI size is set before opening, so the screen is laid out at 427 × 240.
        mc.setGuiSize(427, 240);
        CreateWorldScreen.openFresh(mc, null);
        Button button = buttons(LABEL).get(0);
        Button lowestContent = buttons("Allow Commands: OFF").get(0);
        Button footer = buttons("Create New World").get(0);
        assertEquals(lowestContent.getY() + lowestContent.getHeight() + 6, button.getY());
        assertTrue(button.getY() + button.getHeight() <= footer.getY());
        // Integer halving: 427 / 2 = 213, so the expected X is 113.
        assertEquals(mc.screen.width / 2 - 100, button.getX());

        button.onPress();
        assertInstanceOf(TectonicLayersConfigScreen.class, mc.screen);
    }

    @Test
    void aShortWindowKeepsOneButtonAboveTheFooterAndOtherScreensGetNone() {
        CreateWorldScreen.openFresh(mc, null);
        // Resizing after opening re-lays out the screen, and the count check shows the button is
        // not added twice.
        mc.setGuiSize(427, 180);
        assertEquals(1, buttons(LABEL).size());
        // At height 180 the button sits at 106 and ends at 126 with its height of 20, which must
        // be no lower than the footer's top.
        assertEquals(180 - 74, buttons(LABEL).get(0).getY());
        assertTrue(buttons(LABEL).get(0).getY() + 20 <= buttons("Create New World").get(0).getY());

        // A screen with nothing to do with world creation; no planner button is expected on it.
        mc.setScreen(new Screen(Component.literal("Title")) {
        });
        assertTrue(buttons(LABEL).isEmpty());
    }
}
