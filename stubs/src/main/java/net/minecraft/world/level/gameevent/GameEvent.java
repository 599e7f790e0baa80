// Stand-in for the host's net.minecraft.world.level.gameevent.GameEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.gameevent;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

/** A vibration-style game event; levels here accept them and do nothing. */
public class GameEvent {
    public static final Holder<GameEvent> PROJECTILE_SHOOT = Holder.direct(new GameEvent("projectile_shoot", 16));

    private final String name;
    private final int notificationRadius;

    public GameEvent(String name, int notificationRadius) {
        this.name = name;
        this.notificationRadius = notificationRadius;
    }

    public int notificationRadius() {
        return notificationRadius;
    }

    @Override
    public String toString() {
        return "GameEvent{" + name + "}";
    }

    /** Who caused the event and which block state it concerns (either may be null). */
    public record Context(Entity sourceEntity, BlockState affectedState) {
        public static Context of(Entity sourceEntity) {
            return new Context(sourceEntity, null);
        }

        public static Context of(BlockState affectedState) {
            return new Context(null, affectedState);
        }

        public static Context of(Entity sourceEntity, BlockState affectedState) {
            return new Context(sourceEntity, affectedState);
        }
    }
}
