// Stand-in for the host's net.minecraft.client.renderer.GameRenderer (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Renders nothing; it only holds the main camera. */
public class GameRenderer {
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }
}
