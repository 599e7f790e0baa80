// Stand-in for the host's net.minecraft.client.gui.screens.Screen (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

/** A screen keeps its size, its children (clickable) and its renderables (drawn, which does nothing). */
public class Screen {
    protected final Component title;
    public int width;
    public int height;
    protected Minecraft minecraft;
    protected Font font;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<AbstractWidget> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.title = title;
    }

    public Component getTitle() {
        return title;
    }

    /**
     * Sets the size and builds the widgets: ScreenEvent.Init.Pre, init() (unless Pre was
     * cancelled), then ScreenEvent.Init.Post on the game bus, as the host does on every (re)init.
     */
    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        ScreenEvent.Init.Pre pre = NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Pre(
                this, List.copyOf(children), this::addEventWidget, this::removeWidget));
        if (!pre.isCanceled()) {
            init();
        }
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(
                this, List.copyOf(children), this::addEventWidget, this::removeWidget));
    }

    protected void init() {
    }

    protected void rebuildWidgets() {
        clearWidgets();
        init();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    protected <T extends AbstractWidget> T addRenderableOnly(T widget) {
        renderables.add(widget);
        return widget;
    }

    protected <T extends GuiEventListener> T addWidget(T listener) {
        children.add(listener);
        return listener;
    }

    protected void removeWidget(GuiEventListener listener) {
        children.remove(listener);
        renderables.remove(listener);
    }

    protected void clearWidgets() {
        children.clear();
        renderables.clear();
    }

    private void addEventWidget(GuiEventListener listener) {
        if (listener instanceof AbstractWidget widget) {
            addRenderableWidget(widget);
        } else {
            addWidget(listener);
        }
    }

    public List<? extends GuiEventListener> children() {
        return Collections.unmodifiableList(children);
    }

    /** Everything drawn on the screen, labels included (in the order added). */
    public List<AbstractWidget> renderables() {
        return Collections.unmodifiableList(renderables);
    }

    /** A click goes to the first child under the mouse that takes it. */
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children)) {
            if (child.mouseClicked(mouseX, mouseY, button)) {
                return true;
            }
        }
        return false;
    }

    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(renderables)) {
            widget.render(graphics, mouseX, mouseY, partialTick);
        }
    }

    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }

    /** Called when another screen replaces this one. */
    public void removed() {
    }

    public void onClose() {
        minecraft.setScreen(null);
    }
}
