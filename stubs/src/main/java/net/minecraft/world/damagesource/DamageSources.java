// Stand-in for the host's net.minecraft.world.damagesource.DamageSources (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.damagesource;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

public class DamageSources {
    public DamageSource inFire() {
        return new DamageSource("inFire");
    }

    public DamageSource generic() {
        return new DamageSource("generic");
    }

    public DamageSource explosion(Entity direct, Entity causing) {
        return new DamageSource("explosion", direct, causing);
    }
}
