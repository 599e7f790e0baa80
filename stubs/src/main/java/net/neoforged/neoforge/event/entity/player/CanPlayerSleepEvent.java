// Stand-in for the host's net.neoforged.neoforge.event.entity.player.CanPlayerSleepEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Posted when a player tries to sleep in a bed; a non-null problem stops the sleep. */
public class CanPlayerSleepEvent extends PlayerEvent {
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;
    private final Player.BedSleepingProblem vanillaProblem;
    private Player.BedSleepingProblem problem;

    public CanPlayerSleepEvent(Player player, Level level, BlockPos pos, BlockState state,
            Player.BedSleepingProblem vanillaProblem) {
        super(player);
        this.level = level;
        this.pos = pos;
        this.state = state;
        this.vanillaProblem = vanillaProblem;
        this.problem = vanillaProblem;
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getState() {
        return state;
    }

    public Player.BedSleepingProblem getProblem() {
        return problem;
    }

    public void setProblem(Player.BedSleepingProblem problem) {
        this.problem = problem;
    }
}
