// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.EnderDragon (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.boss.enderdragon;

import com.altetia.tectoniclayers.mixin.EnderDragonAccessor;
import net.minecraft.core.BlockPos;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhaseManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;

// The dragon keeps its fight origin, phase, path nodes and nearest crystal; it runs no AI.
public class EnderDragon extends Mob implements EnderDragonAccessor {
    private final Node[] nodes = new Node[24];
    private final int[] nodeAdjacency = new int[24];
    private final EnderDragonPhaseManager phaseManager;
    private BlockPos fightOrigin = BlockPos.ZERO;
    private EndCrystal nearestCrystal;

    public EnderDragon(EntityType<? extends EnderDragon> type, Level level) {
        super(type, level);
        this.phaseManager = new EnderDragonPhaseManager(this);
    }

    @Override
    public float getMaxHealth() {
        return 200.0F;
    }

    @Override
    protected int deathAnimationTicks() {
        return 200;
    }

    public EnderDragonPhaseManager getPhaseManager() {
        return phaseManager;
    }

    public BlockPos getFightOrigin() {
        return fightOrigin;
    }

    public void setFightOrigin(BlockPos fightOrigin) {
        this.fightOrigin = fightOrigin;
    }

    @Override
    public EndCrystal tectonic$getNearestCrystal() {
        return nearestCrystal;
    }

    // Movement step of the host's AI; nothing to do here.
    public void aiStep() {
    }

    // A hit on one of the dragon's parts hurts the dragon.
    public boolean hurt(EnderDragonPart part, DamageSource source, float amount) {
        return hurt(source, amount);
    }

    // The crystal healing the dragon is gone.
    public void onCrystalDestroyed(EndCrystal crystal, BlockPos pos, DamageSource source) {
        if (crystal == nearestCrystal) {
            nearestCrystal = null;
        }
    }
}
