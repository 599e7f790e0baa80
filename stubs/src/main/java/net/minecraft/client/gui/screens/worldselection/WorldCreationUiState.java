// Stand-in for the host's net.minecraft.client.gui.screens.worldselection.WorldCreationUiState (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui.screens.worldselection;

public class WorldCreationUiState {
    private WorldCreationContext settings;

    public WorldCreationUiState(WorldCreationContext settings) {
        this.settings = settings;
    }

    public WorldCreationContext getSettings() {
        return settings;
    }

    public void setSettings(WorldCreationContext settings) {
        this.settings = settings;
    }
}
