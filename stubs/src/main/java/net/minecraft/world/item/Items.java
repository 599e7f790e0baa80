// Stand-in for the host's net.minecraft.world.item.Items (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.item;

public class Items {
    public static final Item AIR = new Item("minecraft:air", 64);
    public static final Item ENDER_EYE = new Item("minecraft:ender_eye", 64);
    public static final Item GLOWSTONE = new Item("minecraft:glowstone", 64);
    public static final Item END_CRYSTAL = new Item("minecraft:end_crystal", 64);
    public static final Item WATER_BUCKET = new Item("minecraft:water_bucket", 1);
}
