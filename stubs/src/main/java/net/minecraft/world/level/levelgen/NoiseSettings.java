// Stand-in for the host's net.minecraft.world.level.levelgen.NoiseSettings (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen;

import com.altetia.tectoniclayers.mixin.NoiseSettingsAccessor;

public final class NoiseSettings implements NoiseSettingsAccessor {
    // Mutable: the mod widens them through NoiseSettingsAccessor.
    private int minY;
    private int height;

    public NoiseSettings(int minY, int height) {
        this.minY = minY;
        this.height = height;
    }

    public int minY() {
        return minY;
    }

    public int height() {
        return height;
    }

    @Override
    public void setMinY(int minY) {
        this.minY = minY;
    }

    @Override
    public void setHeight(int height) {
        this.height = height;
    }

    @Override
    public String toString() {
        return "NoiseSettings[minY=" + minY + ", height=" + height + "]";
    }
}
