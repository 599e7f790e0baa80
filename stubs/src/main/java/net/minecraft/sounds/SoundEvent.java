// Stand-in for the host's net.minecraft.sounds.SoundEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

// A sound id; nothing is played here.
public class SoundEvent {
    private final ResourceLocation location;

    private SoundEvent(ResourceLocation location) {
        this.location = location;
    }

    public static SoundEvent createVariableRangeEvent(ResourceLocation location) {
        return new SoundEvent(location);
    }

    @Override
    public String toString() {
        return "SoundEvent[" + location + "]";
    }
}
