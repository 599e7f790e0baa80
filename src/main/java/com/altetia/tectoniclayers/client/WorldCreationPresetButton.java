/*
 * Runs after every screen finishes its init. On the world-creation screen only, it adds a button
 * that opens the stack config screen with that screen as parent. Other screens are left untouched.
 */
package com.altetia.tectoniclayers.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ScreenEvent;

@EventBusSubscriber(modid = "tectoniclayers", value = Dist.CLIENT)
public final class WorldCreationPresetButton {
    private WorldCreationPresetButton() {
    }

    @SubscribeEvent
    public static void onScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof CreateWorldScreen screen)) {
            return;
        }

        // Finds the lowest bottom edge of visible widgets that start above height - 52, which
        // leaves out the footer buttons near the screen bottom.
        int maxContentBottom = 0;
        for (GuiEventListener listener : event.getListenersList()) {
            if (listener instanceof AbstractWidget widget && widget.visible && widget.getY() < screen.height - 52) {
                maxContentBottom = Math.max(maxContentBottom, widget.getY() + widget.getHeight());
            }
        }

        int buttonWidth = 200;
        int x = (screen.width / 2) - (buttonWidth / 2);
        // Places the button 6 below that content, or at mid-height + 70 if nothing qualified. It
        // is capped at height - 74 so it stays above the footer.
        int y = maxContentBottom > 0 ? maxContentBottom + 6 : screen.height / 2 + 70;
        y = Math.min(y, screen.height - 74);
        Button button = Button.builder(
                        Component.literal("Configurar stack de dimensiones"),
                        pressed -> Minecraft.getInstance().setScreen(new TectonicLayersConfigScreen(screen)))
                .bounds(x, y, buttonWidth, 20)
                .build();
        event.addListener(button);
    }
}
