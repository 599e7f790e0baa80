// Stand-in for the host's com.mojang.brigadier.exceptions.CommandSyntaxException (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package com.mojang.brigadier.exceptions;

/** A typed line that cannot be run: unknown input, a bad argument or a missing permission. */
public class CommandSyntaxException extends Exception {
    public CommandSyntaxException(String message) {
        super(message);
    }
}
