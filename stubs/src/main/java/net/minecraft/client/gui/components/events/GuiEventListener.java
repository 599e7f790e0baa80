// Stand-in for the host's net.minecraft.client.gui.components.events.GuiEventListener (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui.components.events;

public interface GuiEventListener {
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean isMouseOver(double mouseX, double mouseY) {
        return false;
    }
}
