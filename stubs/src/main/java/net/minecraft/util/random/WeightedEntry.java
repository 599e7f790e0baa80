// Stand-in for the host's net.minecraft.util.random.WeightedEntry (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.util.random;

// An entry with a weight for WeightedRandomList; entries that do not implement it weigh 1.
public interface WeightedEntry {
    int getWeight();
}
