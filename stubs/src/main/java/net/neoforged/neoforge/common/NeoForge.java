// Stand-in for the host's net.neoforged.neoforge.common.NeoForge (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public class NeoForge {
    /** The game bus: server, player, level and client events. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    private NeoForge() {
    }
}
