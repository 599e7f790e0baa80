// Stand-in for the host's net.minecraft.core.particles.SimpleParticleType (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.core.particles;

// A particle kind without parameters; particles are never drawn here.
public class SimpleParticleType implements ParticleOptions {
    private final String name;

    public SimpleParticleType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
