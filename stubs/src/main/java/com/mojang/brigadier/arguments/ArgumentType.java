// Stand-in for the host's com.mojang.brigadier.arguments.ArgumentType (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /** Reads one space-separated word of the typed line. */
    T parse(String word) throws CommandSyntaxException;
}
