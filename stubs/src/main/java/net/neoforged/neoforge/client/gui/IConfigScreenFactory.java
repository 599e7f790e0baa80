// Stand-in for the host's net.neoforged.neoforge.client.gui.IConfigScreenFactory (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.neoforged.fml.ModContainer;

/** What the mod list's config button opens, registered as an extension point of the container. */
@FunctionalInterface
public interface IConfigScreenFactory {
    Screen createScreen(ModContainer container, Screen modListScreen);
}
