// Stand-in for the host's net.minecraft.sounds.SoundSource (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    NEUTRAL,
    PLAYERS
}
