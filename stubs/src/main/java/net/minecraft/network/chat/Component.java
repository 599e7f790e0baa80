// Stand-in for the host's net.minecraft.network.chat.Component (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.network.chat;

import java.util.List;

public interface Component {
    // The plain text: this component's own text followed by its siblings'.
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    static MutableComponent literal(String text) {
        return new MutableComponent(text, null);
    }

    // No language files here: a translatable component reads as its key.
    static MutableComponent translatable(String key) {
        return new MutableComponent(key, key);
    }

    static MutableComponent empty() {
        return literal("");
    }
}
