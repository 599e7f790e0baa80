package com.altetia.tectoniclayers.worldgen;

import net.minecraft.core.HolderLookup;

/**
 * Duck interface for chunk generators that can build a layered noise router.
 */
public interface LayeredGeneratorBridge {
    /**
     * Attempts to build a layered noise router on this chunk generator.
     *
     * @param lookup Registry lookup for creating noise configs
     * @return true if a new router was built
     */
    boolean tectoniclayers$buildLayeredRouter(HolderLookup.Provider lookup);
}
