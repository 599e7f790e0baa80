// Stand-in for the host's net.minecraft.client.gui.screens.worldselection.WorldCreationContext (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.core.Registry;
import net.minecraft.world.level.dimension.LevelStem;

/** The settings a new world is created with: here only the datapacks' dimensions. */
public class WorldCreationContext {
    private final Registry<LevelStem> datapackDimensions;

    public WorldCreationContext(Registry<LevelStem> datapackDimensions) {
        this.datapackDimensions = datapackDimensions;
    }

    public Registry<LevelStem> datapackDimensions() {
        return datapackDimensions;
    }
}
