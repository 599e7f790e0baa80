// Stand-in for the host's net.minecraft.world.ticks.LevelTicks (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.ticks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.LongSupplier;

import net.minecraft.core.BlockPos;

/** Keeps the scheduled ticks with the game time they are due at; nothing runs them here. */
public class LevelTicks<T> implements LevelTickAccess<T> {
    private final LongSupplier gameTime;
    private final List<ScheduledTick<T>> ticks = new ArrayList<>();

    public LevelTicks(LongSupplier gameTime) {
        this.gameTime = gameTime;
    }

    @Override
    public void schedule(BlockPos pos, T type, int delay) {
        ticks.add(new ScheduledTick<>(type, pos.immutable(), gameTime.getAsLong() + delay));
    }

    @Override
    public boolean hasScheduledTick(BlockPos pos, T type) {
        for (ScheduledTick<T> tick : ticks) {
            if (tick.type() == type && tick.pos().equals(pos)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int count() {
        return ticks.size();
    }

    public record ScheduledTick<T>(T type, BlockPos pos, long triggerTick) {
    }
}
