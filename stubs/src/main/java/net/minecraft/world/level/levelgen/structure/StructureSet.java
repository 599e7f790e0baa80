// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructureSet (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import net.minecraft.core.Holder;

public final class StructureSet {
    private final List<StructureSelectionEntry> structures;

    public StructureSet(List<StructureSelectionEntry> structures) {
        this.structures = List.copyOf(structures);
    }

    public List<StructureSelectionEntry> structures() {
        return structures;
    }

    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
    }
}
