// Stand-in for the host's net.minecraft.world.item.Item (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.item;

public class Item {
    private final String id;
    private final int maxStackSize;

    public Item(String id, int maxStackSize) {
        this.id = id;
        this.maxStackSize = maxStackSize;
    }

    public String getId() {
        return id;
    }

    @Override
    public String toString() {
        return id;
    }
}
