// Stand-in for the host's net.minecraft.world.entity.projectile.EyeOfEnder (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.entity.projectile;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;

// A thrown eye: it carries its item and the position it flies towards (no flight is simulated).
public class EyeOfEnder extends Entity {
    private ItemStack item = new ItemStack(Items.ENDER_EYE);
    private BlockPos target;

    public EyeOfEnder(EntityType<? extends EyeOfEnder> type, Level level) {
        super(type, level);
    }

    public EyeOfEnder(Level level, double x, double y, double z) {
        this(EntityType.EYE_OF_ENDER, level);
        setPos(x, y, z);
    }

    // Keeps a one-item copy of the thrown stack.
    public void setItem(ItemStack stack) {
        this.item = stack.isEmpty() ? new ItemStack(Items.ENDER_EYE) : stack.copyWithCount(1);
    }

    public ItemStack getItem() {
        return item;
    }

    public void signalTo(BlockPos target) {
        this.target = target.immutable();
    }

    public BlockPos getTarget() {
        return target;
    }
}
