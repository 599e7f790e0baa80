// Stand-in for the host's net.neoforged.fml.loading.FMLEnvironment (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public class FMLEnvironment {
    /** The side this run plays; set by whoever loads the mod (a test or the stand-in start). */
    public static Dist dist = Dist.DEDICATED_SERVER;

    private FMLEnvironment() {
    }
}
