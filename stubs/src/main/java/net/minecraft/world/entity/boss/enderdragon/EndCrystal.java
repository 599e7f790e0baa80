// Stand-in for the host's net.minecraft.world.entity.boss.enderdragon.EndCrystal (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.boss.enderdragon;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

// Any hit destroys a crystal.
public class EndCrystal extends Entity {
    private boolean showBottom = true;

    public EndCrystal(EntityType<? extends EndCrystal> type, Level level) {
        super(type, level);
    }

    public EndCrystal(Level level, double x, double y, double z) {
        this(EntityType.END_CRYSTAL, level);
        setPos(x, y, z);
    }

    public void setShowBottom(boolean showBottom) {
        this.showBottom = showBottom;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        if (isRemoved() || isInvulnerable()) {
            return false;
        }
        // Unlike the host, no explosion follows the hit and the dragon fight is not told that the
        // crystal is gone.
        remove(RemovalReason.KILLED);
        return true;
    }

    @Override
    protected void addAdditionalSaveData(CompoundTag tag) {
        tag.putBoolean("ShowBottom", showBottom);
    }

    @Override
    protected void readAdditionalSaveData(CompoundTag tag) {
        showBottom = !tag.contains("ShowBottom") || tag.getBoolean("ShowBottom");
    }
}
