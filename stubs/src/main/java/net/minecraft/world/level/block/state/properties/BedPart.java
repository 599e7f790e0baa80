// Stand-in for the host's net.minecraft.world.level.block.state.properties.BedPart (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block.state.properties;

public enum BedPart {
    HEAD,
    FOOT
}
