// Stand-in for the host's net.minecraft.core.particles.ParticleTypes (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType("minecraft:large_smoke");
    public static final SimpleParticleType PORTAL = new SimpleParticleType("minecraft:portal");
    public static final SimpleParticleType SMOKE = new SimpleParticleType("minecraft:smoke");
}
