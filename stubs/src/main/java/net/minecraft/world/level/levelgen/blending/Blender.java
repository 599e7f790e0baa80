// Stand-in for the host's net.minecraft.world.level.levelgen.blending.Blender (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen.blending;

public class Blender {
    private static final Blender EMPTY = new Blender();

    // No blending with old chunks is done here, so every context shares this one.
    public static Blender empty() {
        return EMPTY;
    }
}
