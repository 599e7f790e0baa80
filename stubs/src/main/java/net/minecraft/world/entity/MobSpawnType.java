// Stand-in for the host's net.minecraft.world.entity.MobSpawnType (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity;

// Why a mob is being spawned.
public enum MobSpawnType {
    NATURAL,
    CHUNK_GENERATION,
    SPAWNER,
    STRUCTURE,
    BREEDING,
    EVENT,
    SPAWN_EGG,
    COMMAND
}
