// Stand-in for the host's net.neoforged.neoforge.event.entity.living.FinalizeSpawnEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted before a mob's spawn is finalized; cancelling it skips the finalize step. */
public class FinalizeSpawnEvent extends LivingEvent implements ICancellableEvent {
    private final Mob mob;
    private final Level level;
    private final double x;
    private final double y;
    private final double z;
    private final MobSpawnType spawnType;

    public FinalizeSpawnEvent(Mob mob, Level level, double x, double y, double z, MobSpawnType spawnType) {
        super(mob);
        this.mob = mob;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
        this.spawnType = spawnType;
    }

    @Override
    public Mob getEntity() {
        return mob;
    }

    public Level getLevel() {
        return level;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public MobSpawnType getSpawnType() {
        return spawnType;
    }
}
