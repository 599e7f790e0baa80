// Stand-in for the host's net.minecraft.world.level.levelgen.synth.NormalNoise (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen.synth;

import java.util.List;

// Only the parameter type of the noise registry is needed here; no noise is sampled.
public class NormalNoise {
    public record NoiseParameters(int firstOctave, List<Double> amplitudes) {
    }
}
