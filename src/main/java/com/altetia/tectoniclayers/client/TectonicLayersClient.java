package com.altetia.tectoniclayers.client;

import net.neoforged.fml.ModContainer;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client-only wiring, called from the mod constructor when running on the client. */
public final class TectonicLayersClient {
    private TectonicLayersClient() {
    }

    /** The mod list's config button opens the stack planner over the mod list. */
    public static void registerConfigScreen(ModContainer modContainer) {
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (container, modListScreen) -> new TectonicLayersConfigScreen(modListScreen));
    }
}
