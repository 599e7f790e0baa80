/*
 * Maps the camera's height in the Overworld to an Iris dimension identifier, so that the stacked
 * Nether or End bands can be treated as those dimensions. currentStackedDimensionId asks
 * StackedBiomeFogHandler.visualLayerForY for the band and then returns a constant. Both constants
 * are read once, lazily, by reflection, and stay null when the Iris class or its fields are
 * absent.
 */
package com.altetia.tectoniclayers.client;

import net.minecraft.client.Minecraft;

/**
 * Resolves the Iris dimension ID matching the stacked visual layer under the camera.
 * Returns null for the Overworld band or when Iris is not available.
 */
public final class IrisStackedDimensionHelper {
    private static Object nether;
    private static Object end;
    /**
     * Set before the reflective lookup, so a failed lookup is never retried and leaves both
     * constants null.
     */
    private static boolean loaded;

    private IrisStackedDimensionHelper() {
    }

    public static Object currentStackedDimensionId() {
        Minecraft mc = Minecraft.getInstance();
        // Without a level or a renderer there is no camera to read, so there is no band to
        // classify.
        if (mc.level == null || mc.gameRenderer == null) {
            return null;
        }
        double y = mc.gameRenderer.getMainCamera().getPosition().y;
        return switch (StackedBiomeFogHandler.visualLayerForY(mc, y)) {
            case NETHER -> netherId();
            case END -> endId();
            case OVERWORLD -> null;
        };
    }

    private static Object netherId() {
        load();
        return nether;
    }

    private static Object endId() {
        load();
        return end;
    }

    private static void load() {
        if (loaded) {
            return;
        }
        loaded = true;
        try {
            // Passing false loads the class without running its static initializers here; a
            // missing class throws and is caught below.
            Class<?> dimensionIdClass = Class.forName(
                    "net.irisshaders.iris.shaderpack.DimensionId",
                    false,
                    IrisStackedDimensionHelper.class.getClassLoader());
            nether = dimensionIdClass.getField("NETHER").get(null);
            end = dimensionIdClass.getField("END").get(null);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            nether = null;
            end = null;
        }
    }
}
