// Stand-in for the host's net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.levelgen.structure.templatesystem;

// Only passed through by the mod; no templates are loaded here.
public class StructureTemplateManager {
}
