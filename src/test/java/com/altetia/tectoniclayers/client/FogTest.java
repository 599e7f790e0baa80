/*
 * Posts a render-fog event through the NeoForge event bus with the camera at chosen heights, then
 * checks the near plane, far plane and cancel flag that come back. The client is loaded once per
 * class, and before each test an Overworld ClientLevel is installed as `mc.level`. `fogAt` builds
 * each event with near 20 and far 192 and returns what the bus hands back, so the assertions read
 * what listeners changed. The last test also checks `visualLayerForY` and expects the Iris helper
 * to give no dimension id.
 */
package com.altetia.tectoniclayers.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ViewportEvent;
import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fog by band (StackedBiomeFogHandler) and the Iris dimension helper, with the client in the
 * Overworld level of the default stack: Nether band -592..-337, Overworld -336..319, End 320..575.
 */
class FogTest {
    /**
     * Every posted event starts with these distances. Expected near planes are fractions of FAR,
     * for example 0.15 × 192 = 28.8 in the Nether band.
     */
    static final float NEAR = 20f;
    static final float FAR = 192f;

    @TempDir
    static Path gameDir;
    static Minecraft mc;

    @BeforeAll
    static void load() {
        ModLoader.load(Dist.CLIENT, gameDir);
        mc = Minecraft.getInstance();
    }

    @BeforeEach
    void inTheOverworld() {
        // Runs before every test, so a test that swaps or nulls `mc.level` leaves nothing behind
        // for the next one.
        mc.level = level(Level.OVERWORLD);
    }

    static ClientLevel level(net.minecraft.resources.ResourceKey<Level> dimension) {
        // Only the level key differs between the levels built here; the dimension type is always
        // the Overworld's.
        return new ClientLevel(dimension, DimensionType.overworld(), null, null, 0L);
    }

    /** The fog event as the renderer posts it, with the camera at y. */
    static ViewportEvent.RenderFog fogAt(double y) {
        Camera camera = new Camera();
        camera.setPosition(new Vec3(0.5, y, 0.5));
        // `post` returns the same event it was given, so the caller reads the fields as listeners
        // left them.
        return NeoForge.EVENT_BUS.post(new ViewportEvent.RenderFog(camera, 0f, NEAR, FAR));
    }

    /**
     * Near, far and the cancel flag all unchanged means no listener acted on the event.
     */
    static void assertUntouched(ViewportEvent.RenderFog fog) {
        assertEquals(NEAR, fog.getNearPlaneDistance());
        assertEquals(FAR, fog.getFarPlaneDistance());
        assertFalse(fog.isCanceled());
    }

    @Test
    void fogIsNearInTheNetherBand() {
        ViewportEvent.RenderFog fog = fogAt(-400);
        // A float tolerance is used because the expected value is a float product.
        assertEquals(FAR * 0.15f, fog.getNearPlaneDistance(), 1e-4f);
        assertEquals(FAR, fog.getFarPlaneDistance());
        assertTrue(fog.isCanceled());
    }

    @Test
    void fogIsFartherInTheEndBandAndUntouchedInTheOverworldBand() {
        ViewportEvent.RenderFog end = fogAt(320);
        // 192 × 0.6 = 115.2.
        assertEquals(FAR * 0.6f, end.getNearPlaneDistance(), 1e-4f);
        assertTrue(end.isCanceled());
        // A camera Y of 319.9 floors to block 319, the top of the Overworld band, so the fog must
        // stay as posted.
        assertUntouched(fogAt(319.9));
        // The camera's Y is floored to its block: -336.5 is in block -337, the Nether band's top.
        assertEquals(FAR * 0.15f, fogAt(-336.5).getNearPlaneDistance(), 1e-4f);
    }

    @Test
    void fogIsUntouchedOutsideTheOverworldLevel() {
        mc.level = level(Level.NETHER);
        // The camera is inside the Nether band's heights here, yet the fog is expected untouched
        // because the level is not the Overworld.
        assertUntouched(fogAt(-400));
        // With no level at all, the event is likewise expected to pass unchanged.
        mc.level = null;
        assertUntouched(fogAt(-400));
    }

    @Test
    void irisHelperAnswersNullWithoutIris() {
        // Moves the game renderer's main camera to Y -400 and feeds that Y to `visualLayerForY`,
        // which is expected to give the NETHER layer.
        mc.gameRenderer.getMainCamera().setPosition(new Vec3(0.5, -400, 0.5));
        assertEquals(StackedBiomeFogHandler.VisualLayer.NETHER,
                StackedBiomeFogHandler.visualLayerForY(mc, mc.gameRenderer.getMainCamera().getPosition().y));
        // No Iris is loaded in this test run, so the helper is expected to answer null.
        assertNull(IrisStackedDimensionHelper.currentStackedDimensionId());
    }
}
