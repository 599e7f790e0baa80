// Stand-in for the host's com.mojang.brigadier.Command (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

@FunctionalInterface
public interface Command<S> {
    int run(CommandContext<S> context) throws CommandSyntaxException;
}
