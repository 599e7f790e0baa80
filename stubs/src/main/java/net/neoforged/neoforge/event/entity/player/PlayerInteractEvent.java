// Stand-in for the host's net.neoforged.neoforge.event.entity.player.PlayerInteractEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class PlayerInteractEvent extends PlayerEvent {
    private final InteractionHand hand;
    private final BlockPos pos;
    private final ItemStack itemStack;
    private InteractionResult cancellationResult;

    protected PlayerInteractEvent(Player player, InteractionHand hand, BlockPos pos, ItemStack itemStack) {
        super(player);
        this.hand = hand;
        this.pos = pos;
        this.itemStack = itemStack;
    }

    public InteractionHand getHand() {
        return hand;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The stack in the hand used. */
    public ItemStack getItemStack() {
        return itemStack;
    }

    /** What the host returns for the click when the event is cancelled (null: not set). */
    public InteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(InteractionResult result) {
        cancellationResult = result;
    }

    /** A right click on a block; cancelling stops both the block's and the item's use. */
    public static class RightClickBlock extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickBlock(Player player, InteractionHand hand, BlockPos pos, ItemStack itemStack) {
            super(player, hand, pos, itemStack);
        }
    }

    /** A right click with an item in the air; the position is the player's. */
    public static class RightClickItem extends PlayerInteractEvent implements ICancellableEvent {
        public RightClickItem(Player player, InteractionHand hand, BlockPos pos, ItemStack itemStack) {
            super(player, hand, pos, itemStack);
        }
    }
}
