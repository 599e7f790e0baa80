// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.phases.DragonPhaseInstance (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;

// One running phase of a dragon's fight.
public interface DragonPhaseInstance {
    EnderDragonPhase<? extends DragonPhaseInstance> getPhase();

    default void begin() {
    }

    default void end() {
    }
}
