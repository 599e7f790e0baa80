package com.altetia.tectoniclayers;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.altetia.tectoniclayers.TectonicLayersMod.BandRef;
import com.altetia.tectoniclayers.TectonicLayersMod.StackedBand;
import com.altetia.tectoniclayers.stack.StackConfigStore;
import com.altetia.tectoniclayers.stack.StackConfigStore.StackConfigData;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The stacked layout as the mod computes it when a server is about to start. Expected numbers are
 * derived from the layout rules (TectonicLayersMod.computeStackedLayout):
 * <ul>
 *   <li>Overworld band = [owMin, owMax - 1]; owMin/owMax come from the stack's overrides, else the
 *       STANDARD height preset (-336 / 320, max exclusive). No config file exists here.</li>
 *   <li>No source levels are registered, so Nether and End source heights fall back to 256.</li>
 *   <li>lower band = [owMin - 256, owMin - 1]; upper band = [owMax, owMax + 255].</li>
 *   <li>World height is padded up to a multiple of 16; the upper band (if any) takes the extra
 *       rows, otherwise they sit above the Overworld in no band.</li>
 * </ul>
 */
class StackedLayoutTest {
    private static final String END = "minecraft:the_end";
    private static final String OVERWORLD = "minecraft:overworld";
    private static final String NETHER = "minecraft:the_nether";

    @TempDir
    static Path gameDir;

    @BeforeAll
    static void pointHostAtTestFolder() {
        // Must precede any mod class: StackConfigStore resolves its file in a static initializer.
        FMLPaths.setGameDir(gameDir);
    }

    /**
     * Saves the stack as the planner would, then starts a server so the mod reloads its active
     * stack. The Overworld stem's DimensionType receives the stacked world bounds.
     */
    private static DimensionType activate(List<String> stack, Integer owMinOverride, Integer owMaxOverride) {
        StackConfigStore.save(new StackConfigData(stack, OVERWORLD, Map.of(), owMinOverride, owMaxOverride));
        DimensionType overworldType = DimensionType.overworld();
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        stems.register(LevelStem.OVERWORLD, new LevelStem(Holder.direct(overworldType), null));
        MinecraftServer server = new MinecraftServer(
                new RegistryAccess.ImmutableRegistryAccess(List.of(stems)),
                new PrimaryLevelData(new WorldOptions(0L, false)),
                gameDir.resolve("world"));
        TectonicLayersMod.onServerAboutToStart(new ServerAboutToStartEvent(server));
        return overworldType;
    }

    private static void assertWorld(DimensionType type, int minY, int maxYInclusive) {
        assertEquals(minY, type.minY(), "world min Y");
        assertEquals(maxYInclusive - minY + 1, type.height(), "world height");
        assertEquals(0, type.height() % 16, "world height in whole sections");
    }

    private static void assertBand(BandRef band, ResourceKey<LevelStem> stem, int minY, int maxYInclusive) {
        assertEquals(stem, band.stemKey());
        assertEquals(minY, band.minY(), stem.location() + " min");
        assertEquals(maxYInclusive, band.maxYInclusive(), stem.location() + " max");
    }

    /** bandForY's stem (null = no band) and the StackedBand router at {@code y}. */
    private static void assertAtY(int y, ResourceKey<LevelStem> stem, StackedBand routed) {
        BandRef band = TectonicLayersMod.bandForY(y);
        if (stem == null) {
            assertNull(band, "no band at y=" + y);
        } else {
            assertEquals(stem, band == null ? null : band.stemKey(), "band at y=" + y);
        }
        assertEquals(routed, TectonicLayersMod.stackedBandForBlockY(y), "router at y=" + y);
    }

    @Test
    void defaultStackPutsNetherBelowAndEndAboveTheOverworld() {
        DimensionType world = activate(List.of(END, OVERWORLD, NETHER), null, null);

        // Overworld -336..319; Nether -592..-337; End 320..575.
        // Height 575 - (-592) + 1 = 1168 = 73 * 16, so no padding.
        assertWorld(world, -592, 575);
        List<BandRef> bands = TectonicLayersMod.bands();
        assertEquals(3, bands.size());
        assertBand(bands.get(0), LevelStem.END, 320, 575);
        assertBand(bands.get(1), LevelStem.OVERWORLD, -336, 319);
        assertBand(bands.get(2), LevelStem.NETHER, -592, -337);
        assertBand(TectonicLayersMod.bandForStem(LevelStem.NETHER), LevelStem.NETHER, -592, -337);

        assertAtY(-593, null, StackedBand.OVERWORLD); // below the world: no band, routed as Overworld
        assertAtY(-592, LevelStem.NETHER, StackedBand.NETHER);
        assertAtY(-337, LevelStem.NETHER, StackedBand.NETHER);
        assertAtY(-336, LevelStem.OVERWORLD, StackedBand.OVERWORLD);
        assertAtY(319, LevelStem.OVERWORLD, StackedBand.OVERWORLD);
        assertAtY(320, LevelStem.END, StackedBand.END);
        assertAtY(575, LevelStem.END, StackedBand.END);
        assertAtY(576, null, StackedBand.OVERWORLD);
    }

    @Test
    void withoutAnUpperLayerThePaddingRowsBelongToNoBand() {
        // Overworld on top: no upper stem. Overrides -96 / 200 give Overworld -96..199 and
        // Nether -352..-97. Raw height 200 - (-352) = 552 pads to 560, so the world is -352..207
        // and rows 200..207 are in no band.
        DimensionType world = activate(List.of(OVERWORLD, NETHER), -96, 200);

        assertWorld(world, -352, 207);
        List<BandRef> bands = TectonicLayersMod.bands();
        assertEquals(2, bands.size());
        assertBand(bands.get(0), LevelStem.OVERWORLD, -96, 199);
        assertBand(bands.get(1), LevelStem.NETHER, -352, -97);
        assertNull(TectonicLayersMod.bandForStem(LevelStem.END));

        assertAtY(-353, null, StackedBand.OVERWORLD);
        assertAtY(-352, LevelStem.NETHER, StackedBand.NETHER);
        assertAtY(-97, LevelStem.NETHER, StackedBand.NETHER);
        assertAtY(-96, LevelStem.OVERWORLD, StackedBand.OVERWORLD);
        assertAtY(199, LevelStem.OVERWORLD, StackedBand.OVERWORLD);
        assertAtY(200, null, StackedBand.OVERWORLD);
        assertAtY(207, null, StackedBand.OVERWORLD);
    }

    @Test
    void withoutALowerLayerTheUpperBandAbsorbsThePadding() {
        // Overworld at the bottom: no lower stem. Overworld -96..199; End from 200 for 256 rows
        // gives a raw top of 455 and height 455 - (-96) + 1 = 552, padded to 560, so the End
        // band grows to 200..463 and the world is -96..463.
        DimensionType world = activate(List.of(END, OVERWORLD), -96, 200);

        assertWorld(world, -96, 463);
        List<BandRef> bands = TectonicLayersMod.bands();
        assertEquals(2, bands.size());
        assertBand(bands.get(0), LevelStem.END, 200, 463);
        assertBand(bands.get(1), LevelStem.OVERWORLD, -96, 199);
        assertNull(TectonicLayersMod.bandForStem(LevelStem.NETHER));

        assertAtY(-97, null, StackedBand.OVERWORLD);
        assertAtY(-96, LevelStem.OVERWORLD, StackedBand.OVERWORLD);
        assertAtY(199, LevelStem.OVERWORLD, StackedBand.OVERWORLD);
        assertAtY(200, LevelStem.END, StackedBand.END);
        assertAtY(463, LevelStem.END, StackedBand.END);
        assertAtY(464, null, StackedBand.OVERWORLD);
    }
}
