// Stand-in for the host's net.minecraft.world.entity.MobCategory (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity;

public enum MobCategory {
    MONSTER,
    CREATURE,
    MISC
}
