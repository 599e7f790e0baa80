// Stand-in for the host's net.minecraft.world.DifficultyInstance (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world;

public class DifficultyInstance {
    private final float effectiveDifficulty;

    public DifficultyInstance(float effectiveDifficulty) {
        this.effectiveDifficulty = effectiveDifficulty;
    }
}
