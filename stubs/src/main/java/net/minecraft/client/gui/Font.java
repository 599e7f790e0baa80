// Stand-in for the host's net.minecraft.client.gui.Font (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui;

/** No glyphs are drawn here; widgets only carry the font along. */
public class Font {
}
