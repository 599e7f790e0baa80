// Stand-in for the host's net.minecraft.client.gui.GuiGraphics (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** Drawing does nothing here. */
public class GuiGraphics {
    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
    }
}
