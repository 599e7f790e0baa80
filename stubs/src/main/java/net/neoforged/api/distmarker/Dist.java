// Stand-in for the host's net.neoforged.api.distmarker.Dist (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER;
}
