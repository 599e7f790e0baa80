package com.altetia.tectoniclayers;

/**
 * Duck interface for Ender dragons that show their own boss bar in the stacked End band.
 */
public interface StackedDragonBossBar {
    /**
     * Takes the bar from every player who sees it, for a dragon that leaves the level.
     */
    void tectonic$clearBossBar();
}
