// Stand-in for the host's net.minecraft.stats.Stats (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.stats;

import net.minecraft.world.item.Item;

public class Stats {
    public static final StatType<Item> ITEM_USED = new StatType<>("minecraft:used");

    private Stats() {
    }
}
