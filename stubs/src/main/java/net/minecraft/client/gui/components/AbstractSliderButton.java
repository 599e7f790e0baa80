// Stand-in for the host's net.minecraft.client.gui.components.AbstractSliderButton (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

/** A slider whose position is value, from 0.0 to 1.0. */
public abstract class AbstractSliderButton extends AbstractWidget {
    protected double value;

    protected AbstractSliderButton(int x, int y, int width, int height, Component message, double value) {
        super(x, y, width, height, message);
        this.value = value;
    }

    protected abstract void updateMessage();

    protected abstract void applyValue();

    public double getValue() {
        return value;
    }

    /** Moves the slider (clamped to 0..1); a change applies the value and updates the message. */
    public void setValue(double newValue) {
        double old = value;
        value = Math.max(0.0, Math.min(1.0, newValue));
        if (old != value) {
            applyValue();
        }
        updateMessage();
    }

    /** A click sets the value from where the mouse is along the slider (4-pixel handle margins). */
    @Override
    public void onClick(double mouseX, double mouseY) {
        setValue((mouseX - (getX() + 4)) / (double) (width - 8));
    }
}
