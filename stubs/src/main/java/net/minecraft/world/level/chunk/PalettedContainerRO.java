// Stand-in for the host's net.minecraft.world.level.chunk.PalettedContainerRO (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.chunk;

import java.util.function.Consumer;

public interface PalettedContainerRO<T> {
    T get(int x, int y, int z);

    /** Passes each distinct value held once. */
    void getAll(Consumer<T> consumer);
}
