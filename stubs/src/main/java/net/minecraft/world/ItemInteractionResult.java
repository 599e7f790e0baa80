// Stand-in for the host's net.minecraft.world.ItemInteractionResult (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world;

public enum ItemInteractionResult {
    SUCCESS,
    CONSUME,
    PASS_TO_DEFAULT_BLOCK_INTERACTION,
    SKIP_DEFAULT_BLOCK_INTERACTION,
    FAIL
}
