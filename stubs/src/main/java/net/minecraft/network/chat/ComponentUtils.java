// Stand-in for the host's net.minecraft.network.chat.ComponentUtils (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.network.chat;

public class ComponentUtils {
    private ComponentUtils() {
    }

    public static MutableComponent wrapInSquareBrackets(Component inner) {
        return Component.literal("[").append(inner).append("]");
    }
}
