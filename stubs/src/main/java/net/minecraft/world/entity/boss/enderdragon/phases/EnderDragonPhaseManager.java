// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

public class EnderDragonPhaseManager {
    private final EnderDragon dragon;
    private DragonPhaseInstance currentPhase;

    public EnderDragonPhaseManager(EnderDragon dragon) {
        this.dragon = dragon;
        setPhase(EnderDragonPhase.HOVERING);
    }

    // Switching to the phase already running keeps the running instance.
    public void setPhase(EnderDragonPhase<?> phase) {
        if (currentPhase != null && currentPhase.getPhase() == phase) {
            return;
        }
        if (currentPhase != null) {
            currentPhase.end();
        }
        currentPhase = (DragonPhaseInstance) phase.createInstance(dragon);
        currentPhase.begin();
    }

    public DragonPhaseInstance getCurrentPhase() {
        return currentPhase;
    }
}
