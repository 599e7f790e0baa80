/*
 * Opens this mod's config screen the way the mod list does: an anonymous Screen titled "Mods" is
 * shown first, then the IConfigScreenFactory from the loaded container builds a screen with it as
 * parent. `button` finds a child Button by its exact label and fails with the list of children
 * when none matches. The tests check that "Cancelar" returns to that same parent without writing
 * the planner file, and what the add picker offers when the planner is not opened from Create
 * World.
 */
package com.altetia.tectoniclayers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod list's config button: the factory TectonicLayersClient registered at load. */
class ModListConfigButtonTest {
    @TempDir
    static Path gameDir;
    /**
     * `ModLoader.load` returns this container, and `pressConfig` reads the registered factory
     * extension from it.
     */
    static ModContainer container;
    static Minecraft mc;
    /**
     * Built once and reused, so assertSame can check that the planner returns to this exact
     * instance.
     */
    static Screen modList;

    @BeforeAll
    static void load() {
        container = ModLoader.load(Dist.CLIENT, gameDir);
        mc = Minecraft.getInstance();
        modList = new Screen(Component.literal("Mods")) {
        };
    }

    /** What the mod list does when its config button is pressed for this mod. */
    static void pressConfig() {
        mc.setScreen(modList);
        // orElseThrow makes the test fail outright if no config screen factory was registered.
        IConfigScreenFactory factory = container.getCustomExtension(IConfigScreenFactory.class).orElseThrow();
        // `mc.screen` is still `modList` here, so it becomes the planner's parent.
        mc.setScreen(factory.createScreen(container, mc.screen));
    }

    static Button button(String label) {
        return mc.screen.children().stream()
                .filter(w -> w instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError(label + " in " + mc.screen.children()));
    }

    @Test
    void theConfigButtonOpensThePlannerOverTheModList() {
        pressConfig();
        assertInstanceOf(TectonicLayersConfigScreen.class, mc.screen);
        button("Cancelar").onPress();
        assertSame(modList, mc.screen);
        // This class's temp dir starts empty, so the file's absence shows that cancelling wrote
        // nothing.
        assertFalse(Files.exists(gameDir.resolve("config/tectoniclayers-stack-planner.json")));
    }

    @Test
    void withoutCreateWorldThePickerOffersOnlyEndAndNether() {
        pressConfig();
        // The add button starts inactive when opened from the mod list.
        assertFalse(button("+ Agregar dimension").active);
        button("Quitar").onPress(); // the top row's: the End
        button("+ Agregar dimension").onPress();
        // The cast assumes every child is an AbstractWidget; the picker is expected to list just
        // the removed End plus "Volver".
        List<String> offered = mc.screen.children().stream().map(w -> ((AbstractWidget) w).getMessage().getString()).toList();
        assertEquals(List.of("End", "Volver"), offered);
    }
}
