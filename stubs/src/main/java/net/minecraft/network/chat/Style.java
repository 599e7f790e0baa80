// Stand-in for the host's net.minecraft.network.chat.Style (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

// Immutable; each with* call returns a changed copy.
public final class Style {
    public static final Style EMPTY = new Style(null, null, null);

    private final ChatFormatting color;
    private final ClickEvent clickEvent;
    private final HoverEvent hoverEvent;

    private Style(ChatFormatting color, ClickEvent clickEvent, HoverEvent hoverEvent) {
        this.color = color;
        this.clickEvent = clickEvent;
        this.hoverEvent = hoverEvent;
    }

    public ChatFormatting getColor() {
        return color;
    }

    public Style withColor(ChatFormatting color) {
        return new Style(color, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent clickEvent) {
        return new Style(color, clickEvent, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent hoverEvent) {
        return new Style(color, clickEvent, hoverEvent);
    }
}
