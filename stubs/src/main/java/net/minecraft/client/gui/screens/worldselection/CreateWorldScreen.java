// Stand-in for the host's net.minecraft.client.gui.screens.worldselection.CreateWorldScreen (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui.screens.worldselection;

import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The Create World screen with its usual layout: the game tab's option buttons as content and
 * the Create/Cancel footer. Only Cancel does something (back to the last screen).
 */
public class CreateWorldScreen extends Screen {
    private final Screen lastScreen;
    private final WorldCreationUiState uiState;

    public CreateWorldScreen(Screen lastScreen, WorldCreationContext settings) {
        super(Component.literal("Create New World"));
        this.lastScreen = lastScreen;
        this.uiState = new WorldCreationUiState(settings);
    }

    public WorldCreationUiState getUiState() {
        return uiState;
    }

    @Override
    protected void init() {
        int left = width / 2 - 105;
        addRenderableWidget(Button.builder(Component.literal("Game Mode: Survival"), button -> {
        }).bounds(left, 60, 210, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Difficulty: Normal"), button -> {
        }).bounds(left, 84, 210, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Allow Commands: OFF"), button -> {
        }).bounds(left, 108, 210, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Create New World"), button -> {
        }).bounds(width / 2 - 155, height - 28, 150, 20).build());
        addRenderableWidget(Button.builder(Component.literal("Cancel"), button -> onClose())
                .bounds(width / 2 + 5, height - 28, 150, 20).build());
    }

    @Override
    public void onClose() {
        minecraft.setScreen(lastScreen);
    }
}
