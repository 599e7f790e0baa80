// Stand-in for the host's net.minecraft.world.level.StructureManager (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.SectionPos;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

/** Reads structure starts and references through the chunks of a level. */
public class StructureManager {
    private final WorldGenLevel level;
    private final boolean generateStructures;

    public StructureManager(WorldGenLevel level, boolean generateStructures) {
        this.level = level;
        this.generateStructures = generateStructures;
    }

    public boolean shouldGenerateStructures() {
        return generateStructures;
    }

    /** The valid starts of the structure referenced from the section's chunk. */
    public List<StructureStart> startsForStructure(SectionPos sectionPos, Structure structure) {
        ChunkPos pos = sectionPos.chunk();
        ChunkAccess chunk = level.getChunk(pos.x, pos.z, ChunkStatus.STRUCTURE_STARTS, false);
        List<StructureStart> starts = new ArrayList<>();
        if (chunk == null) {
            return starts;
        }
        for (long reference : chunk.getReferencesForStructure(structure)) {
            ChunkAccess owner = level.getChunk(ChunkPos.getX(reference), ChunkPos.getZ(reference), ChunkStatus.STRUCTURE_STARTS, false);
            StructureStart start = owner == null ? null : owner.getStartForStructure(structure);
            if (start != null && start.isValid()) {
                starts.add(start);
            }
        }
        return starts;
    }

    public void addReferenceForStructure(SectionPos sectionPos, Structure structure, long reference, ChunkAccess chunk) {
        chunk.addReferenceForStructure(structure, reference);
    }
}
