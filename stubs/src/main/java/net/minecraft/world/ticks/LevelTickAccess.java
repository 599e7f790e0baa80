// Stand-in for the host's net.minecraft.world.ticks.LevelTickAccess (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.ticks;

import net.minecraft.core.BlockPos;

/** Scheduled block or fluid ticks of a level. */
public interface LevelTickAccess<T> {
    void schedule(BlockPos pos, T type, int delay);

    boolean hasScheduledTick(BlockPos pos, T type);

    int count();
}
