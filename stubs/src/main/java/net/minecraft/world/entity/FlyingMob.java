// Stand-in for the host's net.minecraft.world.entity.FlyingMob (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class FlyingMob extends Mob {
    protected FlyingMob(EntityType<? extends FlyingMob> type, Level level) {
        super(type, level);
    }
}
