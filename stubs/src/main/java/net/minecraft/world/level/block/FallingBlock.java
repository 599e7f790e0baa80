// Stand-in for the host's net.minecraft.world.level.block.FallingBlock (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level.block;

// Blocks that fall when unsupported (sand, gravel, the dragon egg); nothing falls in the stand-in.
public abstract class FallingBlock extends Block {
    protected FallingBlock(String id, Properties properties) {
        super(id, properties);
    }
}
