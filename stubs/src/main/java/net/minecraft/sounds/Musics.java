// Stand-in for the host's net.minecraft.sounds.Musics (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.sounds;

public final class Musics {
    public static final Music END = new Music(SoundEvents.MUSIC_END, 6000, 24000, true);

    private Musics() {
    }
}
