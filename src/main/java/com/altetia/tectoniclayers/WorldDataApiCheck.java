/*
 * Holds a main method whose body calls WorldData.endDragonFightData on a local variable.
 */
package com.altetia.tectoniclayers;

import net.minecraft.world.level.storage.WorldData;

public class WorldDataApiCheck {
    public static void main(String[] args) {
        WorldData wd = null;
        wd.endDragonFightData();
    }
}
