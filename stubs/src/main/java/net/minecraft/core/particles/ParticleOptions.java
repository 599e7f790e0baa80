// Stand-in for the host's net.minecraft.core.particles.ParticleOptions (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.core.particles;

public interface ParticleOptions {
}
