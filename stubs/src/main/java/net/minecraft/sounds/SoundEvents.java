// Stand-in for the host's net.minecraft.sounds.SoundEvents (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.sounds;

import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    public static final SoundEvent ENDER_EYE_LAUNCH = create("entity.ender_eye.launch");
    public static final SoundEvent FIRE_EXTINGUISH = create("block.fire.extinguish");
    public static final SoundEvent MUSIC_END = create("music.end");
    public static final SoundEvent PLAYER_HURT_ON_FIRE = create("entity.player.hurt_on_fire");
    public static final SoundEvent PORTAL_TRAVEL = create("block.portal.travel");
    public static final SoundEvent PORTAL_TRIGGER = create("block.portal.trigger");
    public static final SoundEvent RESPAWN_ANCHOR_SET_SPAWN = create("block.respawn_anchor.set_spawn");

    private SoundEvents() {
    }

    /**
     * Builds an unregistered event, unlike the public class, which also registers each one in the
     * sound registry.
     */
    private static SoundEvent create(String name) {
        return SoundEvent.createVariableRangeEvent(ResourceLocation.withDefaultNamespace(name));
    }
}
