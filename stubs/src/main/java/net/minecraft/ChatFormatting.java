// Stand-in for the host's net.minecraft.ChatFormatting (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft;

public enum ChatFormatting {
    GREEN('a');

    private final char code;

    ChatFormatting(char code) {
        this.code = code;
    }

    public String getName() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
