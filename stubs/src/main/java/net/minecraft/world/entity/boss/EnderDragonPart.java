// Stand-in for the host's net.minecraft.world.entity.boss.EnderDragonPart (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.boss;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;

// A hit box of the dragon (head, body, ...); hits go to the dragon.
public class EnderDragonPart extends Entity {
    public final EnderDragon parentMob;
    public final String name;

    public EnderDragonPart(EnderDragon parentMob, String name) {
        super(parentMob.getType(), parentMob.level());
        this.parentMob = parentMob;
        this.name = name;
    }

    @Override
    public boolean hurt(DamageSource source, float amount) {
        return parentMob.hurt(this, source, amount);
    }
}
