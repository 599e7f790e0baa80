// Stand-in for the host's net.minecraft.world.level.lighting.LevelLightEngine (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

/** Lighting is not computed here; requests are accepted and ignored. */
public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {
    }
}
