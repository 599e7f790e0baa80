// Stand-in for the host's net.minecraft.world.level.levelgen.VerticalAnchor (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

public interface VerticalAnchor {
    int resolveY(WorldGenerationContext context);

    static VerticalAnchor absolute(int y) {
        return new Absolute(y);
    }

    record Absolute(int y) implements VerticalAnchor {
        @Override
        public int resolveY(WorldGenerationContext context) {
            return y;
        }
    }
}
