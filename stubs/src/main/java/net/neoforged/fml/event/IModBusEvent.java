// Stand-in for the host's net.neoforged.fml.event.IModBusEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.fml.event;

/** Marks events that are posted on a mod's own bus. */
public interface IModBusEvent {
}
