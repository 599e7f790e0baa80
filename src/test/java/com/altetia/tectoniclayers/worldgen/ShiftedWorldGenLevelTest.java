/*
 * Checks ShiftedWorldGenLevel, which lets code written for native Y work on one band of a taller
 * stacked level. Each test starts from a fresh empty ServerLevel, and shifted wraps it with native
 * 0..255 over the band -592..-465. A native position moves by -592; a position outside the band
 * reads as empty and refuses writes. The flag passed to shifted decides whether a coordinate
 * already inside the stacked band passes through unchanged or is shifted like a native one.
 */
package com.altetia.tectoniclayers.worldgen;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.EyeOfEnder;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.minecraft.world.phys.AABB;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Native 0..255 shown over the stacked band -592..-465 of a level spanning -640..639: native Y maps
 * to stacked by adding -592, so native 127 is the band top -465 and native 128 (-464) lies past it.
 */
class ShiftedWorldGenLevelTest {
    /**
     * An instance field, so each test gets its own folder.
     */
    @TempDir
    Path gameDir;

    private ServerLevel level;

    @BeforeEach
    void emptyLevel() {
        // An empty registry access; these tests need no registries.
        MinecraftServer server = new MinecraftServer(new RegistryAccess.ImmutableRegistryAccess(List.of()),
                new PrimaryLevelData(new WorldOptions(0L, true)), gameDir);
        // Min Y -640 and height 1280 make the level span -640..639, wider than the band on both
        // sides.
        level = new ServerLevel(server, Level.OVERWORLD, new DimensionType(-640, 1280, 1280), null, null);
    }

    @Test
    void nativeYsMapOntoTheBandAndOnlyThoseLandingInsideItCount() {
        ShiftedWorldGenLevel shifted = shifted(true);

        // 64 + (-592) = -528; fractions are kept, so 64.5 gives -527.5.
        assertEquals(-528, shifted.toStackedY(64));
        assertEquals(-527.5, shifted.toStackedY(64.5));
        // The native range is inclusive 0..255, from native min 0 and height 256.
        assertEquals(List.of(false, true, true, false),
                List.of(shifted.isNativeYInRange(-1), shifted.isNativeYInRange(0), shifted.isNativeYInRange(255), shifted.isNativeYInRange(256)));
        // Both band ends count as inside.
        assertEquals(List.of(false, true, true, false),
                List.of(shifted.isStackedYInRange(-593), shifted.isStackedYInRange(-592), shifted.isStackedYInRange(-465), shifted.isStackedYInRange(-464)));
        // Native 127 lands on -465, the band top; native 128 would be -464.
        assertEquals(List.of(false, true, true, false),
                List.of(shifted.mapsInsideStackedBand(-1), shifted.mapsInsideStackedBand(0), shifted.mapsInsideStackedBand(127), shifted.mapsInsideStackedBand(128)));
    }

    @Test
    void alreadyStackedCoordinatesPassThroughOnlyWhenAccepted() {
        ShiftedWorldGenLevel accepting = shifted(true);
        ShiftedWorldGenLevel strict = shifted(false);
        BlockPos stacked = new BlockPos(1, -500, 2);

        // Native Y 64 becomes -528.
        assertEquals(new BlockPos(1, -528, 2), accepting.translate(new BlockPos(1, 64, 2)));
        // -500 lies in the band, so the accepting view returns the very same object.
        assertSame(stacked, accepting.translate(stacked));
        // The strict view treats -500 as native: -500 - 592 = -1092.
        assertEquals(new BlockPos(1, -1092, 2), strict.translate(stacked));
        assertEquals(-464.5, accepting.toDelegateY(-464.5));   // floors to -465, the band top
        // 64.9 floors to 64, which is outside the band, so it shifts: 64.9 - 592 = -527.1.
        assertEquals(-527.1, accepting.toDelegateY(64.9), 1e-9);
        // The strict view shifts even the band top: -464.5 - 592 = -1056.5.
        assertEquals(-1056.5, strict.toDelegateY(-464.5));

        // A box moves whole unless both floored ends lie in the band.
        AABB lowEndOut = new AABB(0, -592.5, 0, 1, -465.5, 1);   // floors -593 and -466
        // Floors to -470 and -464; -464 is one past the band top.
        AABB highEndOut = new AABB(0, -470, 0, 1, -464, 1);
        // Both ends shift by -592: -592.5 becomes -1184.5 and -465.5 becomes -1057.5.
        assertEquals(new AABB(0, -1184.5, 0, 1, -1057.5, 1), accepting.translate(lowEndOut));
        // -470 - 592 = -1062 and -464 - 592 = -1056.
        assertEquals(new AABB(0, -1062, 0, 1, -1056, 1), accepting.translate(highEndOut));
        // Floors to -592 and -466, both inside the band.
        AABB inside = new AABB(0, -592, 0, 1, -465.5, 1);
        assertSame(inside, accepting.translate(inside));
        // The strict view shifts the same box anyway.
        assertEquals(new AABB(0, -1184, 0, 1, -1057.5, 1), strict.translate(inside));
    }

    @Test
    void blockReadsAndWritesLandShiftedAndOutOfBandPositionsAreAirAndRefused() {
        ShiftedWorldGenLevel shifted = shifted(true);
        level.setBlock(new BlockPos(1, -464, 2), Blocks.STONE.defaultBlockState(), 3, 512);   // native 128, past the band
        level.setBlock(new BlockPos(1, -593, 2), Blocks.WATER.defaultBlockState(), 3, 512);   // native -1

        // Native 64 is written at stacked -528, and both coordinates read it back below.
        assertTrue(shifted.setBlock(new BlockPos(1, 64, 2), Blocks.STONE.defaultBlockState(), 3, 512));
        assertSame(Blocks.STONE, level.getBlockState(new BlockPos(1, -528, 2)).getBlock());
        assertSame(Blocks.STONE, shifted.getBlockState(new BlockPos(1, 64, 2)).getBlock());
        assertTrue(shifted.removeBlock(new BlockPos(1, -528, 2), false));   // the stacked Y of the same block
        assertTrue(level.getBlockState(new BlockPos(1, -528, 2)).isAir());

        // Native 128 maps past the band and -1 lies below the native range; the level holds stone
        // and water at their stacked spots, yet the view shows air and an empty fluid and refuses
        // writes.
        for (BlockPos outside : List.of(new BlockPos(1, 128, 2), new BlockPos(1, -1, 2))) {
            assertTrue(shifted.getBlockState(outside).isAir());
            assertEquals(Fluids.EMPTY.defaultFluidState(), shifted.getFluidState(outside));
            assertFalse(shifted.ensureCanWrite(outside));
            assertFalse(shifted.destroyBlock(outside, false, null, 512));
        }
        // The refused calls left those blocks in place.
        assertSame(Blocks.STONE, level.getBlockState(new BlockPos(1, -464, 2)).getBlock());
        assertSame(Blocks.WATER, level.getBlockState(new BlockPos(1, -593, 2)).getBlock());
        // A strict level reads a stacked Y that is no native Y as outside.
        level.setBlock(new BlockPos(1, -500, 2), Blocks.STONE.defaultBlockState(), 3, 512);
        // Read as native -500, which is outside 0..255, so the stone there is hidden and the write
        // is refused.
        assertTrue(shifted(false).getBlockState(new BlockPos(1, -500, 2)).isAir());
        assertFalse(shifted(false).setBlock(new BlockPos(1, -500, 2), Blocks.WATER.defaultBlockState(), 3, 512));
    }

    @Test
    void entitiesAreMovedIntoTheBandOrLeftWhereTheyWere() {
        // Native 64.5, stacked -500.25, native 128 past the band, and a stacked Y for the strict
        // view.
        Entity nativeEye = new EyeOfEnder(level, 1, 64.5, 2);
        Entity stackedEye = new EyeOfEnder(level, 1, -500.25, 2);
        Entity pastBand = new EyeOfEnder(level, 1, 128.0, 2);
        Entity stackedForStrict = new EyeOfEnder(level, 1, -500.25, 2);

        assertTrue(shifted(true).addFreshEntity(nativeEye));
        // 64.5 - 592 = -527.5.
        assertEquals(-527.5, nativeEye.getY());
        assertTrue(shifted(true).addFreshEntity(stackedEye));
        // Floors to -501, inside the band, so the accepting view keeps it.
        assertEquals(-500.25, stackedEye.getY());
        assertFalse(shifted(true).addFreshEntity(pastBand));
        // A refused entity keeps its Y.
        assertEquals(128.0, pastBand.getY());
        // Like block positions, a strict level refuses a stacked Y that is no native Y.
        assertFalse(shifted(false).addFreshEntity(stackedForStrict));
        assertEquals(-500.25, stackedForStrict.getY());
        // Only the two accepted entities reached the level, in the order they were added.
        assertEquals(List.of(nativeEye, stackedEye), level.getAllEntities());
        // The native box 64..65 becomes -528..-527, which holds the eye at -527.5 but not the one
        // at -500.25.
        assertEquals(List.of(nativeEye), shifted(true).getEntities((Entity) null, new AABB(0, 64, 1, 3, 65, 3), e -> true));
    }

    /**
     * Heights come back as native Y, one above the top block found within the band.
     */
    @Test
    void heightIsTheTopMatchingNativeYInTheBandPlusOne() {
        ShiftedWorldGenLevel shifted = shifted(true);
        level.setBlock(new BlockPos(5, -522, 5), Blocks.STONE.defaultBlockState(), 3, 512);   // native 70
        level.setBlock(new BlockPos(6, -392, 6), Blocks.STONE.defaultBlockState(), 3, 512);   // native 200, past the band

        // Stone at native 70 gives 71.
        assertEquals(71, shifted.getHeight(Heightmap.Types.WORLD_SURFACE, 5, 5));
        // The only stone here maps past the band, so the column counts as empty and gives native
        // 0.
        assertEquals(0, shifted.getHeight(Heightmap.Types.OCEAN_FLOOR, 6, 6));
        assertEquals(0, shifted.getHeight(Heightmap.Types.WORLD_SURFACE, 7, 7));
    }

    /**
     * Native min 0 and height 256 over the band -592..-465; acceptStacked is the only argument the
     * tests vary.
     */
    private ShiftedWorldGenLevel shifted(boolean acceptStacked) {
        return new ShiftedWorldGenLevel(level, null, null, 0, 256, -592, -465, 32, acceptStacked);
    }
}
