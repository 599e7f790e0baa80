// Stand-in for the host's net.minecraft.commands.CommandSourceStack (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command, where and with which permission level. The messages sent back are kept
 * (shared with copies made by withPermission) and printed.
 */
public class CommandSourceStack {
    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permissionLevel;
    private final MinecraftServer server;
    private final String textName;
    private final List<Component> successMessages;
    private final List<Component> failureMessages;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel,
            MinecraftServer server, String textName) {
        this(entity, position, level, permissionLevel, server, textName, new ArrayList<>(), new ArrayList<>());
    }

    private CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permissionLevel,
            MinecraftServer server, String textName, List<Component> successMessages, List<Component> failureMessages) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permissionLevel = permissionLevel;
        this.server = server;
        this.textName = textName;
        this.successMessages = successMessages;
        this.failureMessages = failureMessages;
    }

    /**
     * Always a new stack that shares the message lists, whereas the host returns the same stack
     * when the permission level does not change.
     */
    public CommandSourceStack withPermission(int permissionLevel) {
        return new CommandSourceStack(entity, position, level, permissionLevel, server, textName,
                successMessages, failureMessages);
    }

    public Entity getEntity() {
        return entity;
    }

    public ServerPlayer getPlayer() {
        return entity instanceof ServerPlayer player ? player : null;
    }

    public Vec3 getPosition() {
        return position;
    }

    public ServerLevel getLevel() {
        return level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public boolean hasPermission(int level) {
        return permissionLevel >= level;
    }

    /** allowLogging (tell the other operators) has no one to tell here. */
    public void sendSuccess(Supplier<Component> message, boolean allowLogging) {
        Component text = message.get();
        successMessages.add(text);
        System.out.println("[" + textName + "] " + text.getString());
    }

    /**
     * The message is kept and printed as given, whereas the host sends it to the source in red and
     * drops it for a silent source; this stub has no silent state.
     */
    public void sendFailure(Component message) {
        failureMessages.add(message);
        System.out.println("[" + textName + "] (failure) " + message.getString());
    }

    public List<Component> getSuccessMessages() {
        return Collections.unmodifiableList(successMessages);
    }

    public List<Component> getFailureMessages() {
        return Collections.unmodifiableList(failureMessages);
    }
}
