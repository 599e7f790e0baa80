// Stand-in for the host's net.minecraft.world.entity.SpawnGroupData (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity;

// Data shared by the mobs of one spawn group.
public interface SpawnGroupData {
}
