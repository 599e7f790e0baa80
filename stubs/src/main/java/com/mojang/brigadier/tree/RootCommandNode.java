// Stand-in for the host's com.mojang.brigadier.tree.RootCommandNode (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, source -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
