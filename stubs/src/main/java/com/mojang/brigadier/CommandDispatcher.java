// Stand-in for the host's com.mojang.brigadier.CommandDispatcher (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs typed lines against the command tree. The line is split into words at spaces; each word
 * is matched to a child of the current node, a literal first, then an argument that parses it.
 */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        String trimmed = input.trim();
        // Splits the line at runs of spaces, so every argument is one word; Brigadier reads
        // arguments from a string reader, where a quoted string may hold spaces.
        String[] words = trimmed.isEmpty() ? new String[0] : trimmed.split(" +");
        CommandNode<S> node = root;
        Map<String, Object> arguments = new LinkedHashMap<>();
        StringBuilder read = new StringBuilder();
        for (String word : words) {
            if (read.length() > 0) {
                read.append(' ');
            }
            read.append(word);
            node = step(node, word, source, arguments, read.toString());
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + trimmed + "<--[HERE]");
        }
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    private CommandNode<S> step(CommandNode<S> node, String word, S source, Map<String, Object> arguments,
            String read) throws CommandSyntaxException {
        CommandNode<S> literal = node.getChild(word);
        if (literal instanceof LiteralCommandNode) {
            // A literal the source may not use raises a permission error here; Brigadier skips
            // such nodes, so there the line fails as unknown or incomplete.
            if (!literal.canUse(source)) {
                throw new CommandSyntaxException("You do not have permission to use this command: " + read + "<--[HERE]");
            }
            return literal;
        }
        CommandSyntaxException argumentError = null;
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && argument.canUse(source)) {
                try {
                    arguments.put(argument.getName(), argument.getType().parse(word));
                    return argument;
                } catch (CommandSyntaxException e) {
                    argumentError = e;
                }
            }
        }
        if (argumentError != null) {
            throw new CommandSyntaxException(argumentError.getMessage() + ": " + read + "<--[HERE]");
        }
        throw new CommandSyntaxException("Unknown or incomplete command: " + read + "<--[HERE]");
    }
}
