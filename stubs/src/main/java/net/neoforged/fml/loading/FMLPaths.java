// Stand-in for the host's net.neoforged.fml.loading.FMLPaths (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.fml.loading;

import java.nio.file.Path;
import java.nio.file.Paths;

public enum FMLPaths {
    GAMEDIR(""),
    CONFIGDIR("config");

    private static Path gameDir = Paths.get("").toAbsolutePath();

    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    public Path get() {
        return relative.isEmpty() ? gameDir : gameDir.resolve(relative);
    }

    /** Points every path at another game folder (tests use a folder of their own). */
    public static void setGameDir(Path dir) {
        gameDir = dir.toAbsolutePath();
    }
}
