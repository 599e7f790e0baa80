// Stand-in for the host's net.minecraft.advancements.CriteriaTriggers (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.advancements;

import net.minecraft.advancements.critereon.ChangeDimensionTrigger;

public class CriteriaTriggers {
    public static final ChangeDimensionTrigger CHANGED_DIMENSION = new ChangeDimensionTrigger();

    private CriteriaTriggers() {
    }
}
