// Stand-in for the host's net.minecraft.world.entity.player.Abilities (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean invulnerable;
    public boolean instabuild;
}
