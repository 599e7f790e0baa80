// Stand-in for the host's net.minecraft.world.level.levelgen.structure.StructureStart (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen.structure;

import com.altetia.tectoniclayers.mixin.StructureStartAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

public final class StructureStart implements StructureStartAccessor {
    public static final StructureStart INVALID_START = new StructureStart(null, List.of());

    private final Structure structure;
    private final List<StructurePiece> pieces;
    private BoundingBox cachedBoundingBox;

    public StructureStart(Structure structure, List<StructurePiece> pieces) {
        this.structure = structure;
        this.pieces = Collections.unmodifiableList(new ArrayList<>(pieces));
    }

    public Structure getStructure() {
        return structure;
    }

    public List<StructurePiece> getPieces() {
        return pieces;
    }

    // A start with no pieces is the "nothing here" start.
    public boolean isValid() {
        return !pieces.isEmpty();
    }

    // Computed from the pieces on first use and kept until reset through the accessor.
    public BoundingBox getBoundingBox() {
        if (cachedBoundingBox == null) {
            BoundingBox box = BoundingBox.encapsulating(pieces.stream().map(StructurePiece::getBoundingBox).toList());
            cachedBoundingBox = box != null ? box : new BoundingBox(0, 0, 0, 0, 0, 0);
        }
        return cachedBoundingBox;
    }

    // Block placement of pieces is not rebuilt here, so nothing is written into the level.
    public void placeInChunk(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
            RandomSource random, BoundingBox box, ChunkPos chunkPos) {
    }

    @Override
    public void tectoniclayers$setCachedBoundingBox(BoundingBox bb) {
        this.cachedBoundingBox = bb;
    }
}
