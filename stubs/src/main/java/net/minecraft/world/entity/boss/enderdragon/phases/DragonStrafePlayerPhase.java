// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.phases.DragonStrafePlayerPhase (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.boss.enderdragon.phases;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

// The dragon flies at a target; here it only remembers the target.
public class DragonStrafePlayerPhase implements DragonPhaseInstance {
    private final EnderDragon dragon;
    private LivingEntity attackTarget;

    public DragonStrafePlayerPhase(EnderDragon dragon) {
        this.dragon = dragon;
    }

    public void setTarget(LivingEntity target) {
        this.attackTarget = target;
    }

    public LivingEntity getTarget() {
        return attackTarget;
    }

    public EnderDragon getDragon() {
        return dragon;
    }

    @Override
    public EnderDragonPhase<DragonStrafePlayerPhase> getPhase() {
        return EnderDragonPhase.STRAFE_PLAYER;
    }
}
