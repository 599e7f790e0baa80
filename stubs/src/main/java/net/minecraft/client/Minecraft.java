// Stand-in for the host's net.minecraft.client.Minecraft (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.sounds.Music;

/** The client: the open screen, the local player and level (null until a test sets them). */
public class Minecraft {
    private static Minecraft instance;

    public Screen screen;
    public LocalPlayer player;
    public ClientLevel level;
    public final GameRenderer gameRenderer = new GameRenderer();
    public final Font font = new Font();
    // GUI-scaled size of the window: 854x480 at GUI scale 2.
    private int guiWidth = 427;
    private int guiHeight = 240;

    public static Minecraft getInstance() {
        if (instance == null) {
            instance = new Minecraft();
        }
        return instance;
    }

    /** Closes the old screen and initialises the new one at the GUI size (posting its init events). */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, guiWidth, guiHeight);
        }
    }

    /** Resizes the window; the open screen is initialised again at the new size. */
    public void setGuiSize(int width, int height) {
        guiWidth = width;
        guiHeight = height;
        if (screen != null) {
            screen.init(this, width, height);
        }
    }

    /** No music is modelled here; the mod's mixin on this method is not woven. */
    public Music getSituationalMusic() {
        return null;
    }
}
