// Stand-in for the host's net.minecraft.client.gui.components.StringWidget (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.network.chat.Component;

/** A text label; it is never active. */
public class StringWidget extends AbstractWidget {
    private final Font font;
    private float alignX = 0.5f;

    public StringWidget(int x, int y, int width, int height, Component message, Font font) {
        super(x, y, width, height, message);
        this.font = font;
        this.active = false;
    }

    public StringWidget alignLeft() {
        alignX = 0.0f;
        return this;
    }
}
