/*
 * Changes fog distances while the camera is inside the Overworld's stacked Nether or End height
 * bands, and supplies the band lookup that the Iris helper uses. visualLayerForY classifies the
 * camera's block Y through TectonicLayersMod.stackedBandForBlockY, and only in the Overworld.
 * onRenderFog keeps the far distance and moves the near distance closer, then cancels the event so
 * that the new distances are applied.
 */
package com.altetia.tectoniclayers.client;

import com.altetia.tectoniclayers.TectonicLayersMod;

import net.minecraft.client.Minecraft;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ViewportEvent;

@EventBusSubscriber(modid = "tectoniclayers", value = Dist.CLIENT)
public final class StackedBiomeFogHandler {

    private StackedBiomeFogHandler() {
    }

    public enum VisualLayer {
        OVERWORLD,
        NETHER,
        END
    }

    public static VisualLayer visualLayerForY(Minecraft mc, double cameraY) {
        // Outside the Overworld every height reports OVERWORLD, so no stacked effect applies.
        if (mc.level == null || mc.level.dimension() != Level.OVERWORLD) {
            return VisualLayer.OVERWORLD;
        }
        // Mth.floor turns the camera position into a block row, so a camera Y of -0.5 is
        // classified as block -1.
        return switch (TectonicLayersMod.stackedBandForBlockY(Mth.floor(cameraY))) {
            case NETHER -> VisualLayer.NETHER;
            case END -> VisualLayer.END;
            case OVERWORLD -> VisualLayer.OVERWORLD;
        };
    }

    /**
     * Y maxima de la banda visual del Nether.
     */
    public static int effectiveNetherThresholdY(Minecraft mc) {
        return TectonicLayersMod.activeNetherVisualMaxY();
    }

    public static int endVisualStartY() {
        return TectonicLayersMod.activeEndVisualMinY();
    }

    public static int endVisualFullStartY() {
        // Returns the same value as endVisualStartY, so no separate full-strength start exists.
        return endVisualStartY();
    }

    /**
     * LOWEST priority runs after other fog handlers, so the values set here are the last ones
     * written.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.dimension() != Level.OVERWORLD) {
            return;
        }
        double cameraY = event.getCamera().getPosition().y;
        VisualLayer layer = visualLayerForY(mc, cameraY);
        if (layer == VisualLayer.OVERWORLD) {
            return;
        }

        // Niebla cercana en la banda del Nether, mas lejana en la del End.
        float far = event.getFarPlaneDistance();
        if (layer == VisualLayer.NETHER) {
            // With a far distance of 192, the Nether fog starts at 28.8; the End branch below
            // starts it at 115.2.
            event.setNearPlaneDistance(far * 0.15f);
            event.setFarPlaneDistance(far);
        } else {
            event.setNearPlaneDistance(far * 0.6f);
            event.setFarPlaneDistance(far);
        }
        event.setCanceled(true);
    }
}
