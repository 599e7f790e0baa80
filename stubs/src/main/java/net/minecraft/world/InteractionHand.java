// Stand-in for the host's net.minecraft.world.InteractionHand (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
