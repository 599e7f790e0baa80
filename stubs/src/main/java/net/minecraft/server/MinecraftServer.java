// Stand-in for the host's net.minecraft.server.MinecraftServer (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

import net.minecraft.commands.Commands;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.WorldData;

/**
 * Holds the world's levels, registries, players and tick count; the world is saved under
 * worldFolder. As an executor it queues tasks for the server thread, run at the next tick.
 */
public class MinecraftServer implements Executor {
    private final RegistryAccess registryAccess;
    private final WorldData worldData;
    private final Path worldFolder;
    private final PlayerList playerList = new PlayerList(this);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final Commands commands = new Commands();
    private final Queue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    private int tickCount;

    public MinecraftServer(RegistryAccess registryAccess, WorldData worldData, Path worldFolder) {
        this.registryAccess = registryAccess;
        this.worldData = worldData;
        this.worldFolder = worldFolder;
    }

    public void addLevel(ServerLevel level) {
        levels.put(level.dimension(), level);
    }

    public ServerLevel overworld() {
        return levels.get(Level.OVERWORLD);
    }

    public ServerLevel getLevel(ResourceKey<Level> key) {
        return levels.get(key);
    }

    public Iterable<ServerLevel> getAllLevels() {
        return levels.values();
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public WorldData getWorldData() {
        return worldData;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }

    public Commands getCommands() {
        return commands;
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Where a level keeps its files: the world folder for the overworld, DIM-1 / DIM1 for nether / end. */
    public Path getLevelFolder(ResourceKey<Level> key) {
        if (key == Level.OVERWORLD) {
            return worldFolder;
        }
        if (key == Level.NETHER) {
            return worldFolder.resolve("DIM-1");
        }
        if (key == Level.END) {
            return worldFolder.resolve("DIM1");
        }
        return worldFolder.resolve("dimensions").resolve(key.location().getNamespace()).resolve(key.location().getPath());
    }

    @Override
    public void execute(Runnable task) {
        pendingTasks.add(task);
    }

    /** Runs the queued tasks, in order. */
    public void runAllTasks() {
        Runnable task;
        while ((task = pendingTasks.poll()) != null) {
            task.run();
        }
    }

    /** One server tick: queued tasks run, the count goes up and every level ticks. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        runAllTasks();
        tickCount++;
        for (ServerLevel level : levels.values()) {
            level.tick();
        }
    }

    /** Writes every level's dirty saved data. */
    public boolean saveEverything(boolean suppressLog, boolean flush, boolean force) {
        for (ServerLevel level : levels.values()) {
            level.save();
        }
        return true;
    }
}
