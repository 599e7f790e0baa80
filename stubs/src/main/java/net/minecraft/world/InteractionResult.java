// Stand-in for the host's net.minecraft.world.InteractionResult (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL;
}
