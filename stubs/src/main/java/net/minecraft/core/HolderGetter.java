// Stand-in for the host's net.minecraft.core.HolderGetter (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.resources.ResourceKey;

public interface HolderGetter<T> {
    Optional<Holder.Reference<T>> get(ResourceKey<T> key);
}
