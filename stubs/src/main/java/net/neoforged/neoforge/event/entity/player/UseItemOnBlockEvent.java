// Stand-in for the host's net.neoforged.neoforge.event.entity.player.UseItemOnBlockEvent (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.neoforge.event.entity.player;

import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.ICancellableEvent;

/** Posted for each phase of using an item on a block. */
public class UseItemOnBlockEvent extends Event implements ICancellableEvent {
    private final Player player;
    private final ItemStack itemStack;
    private final UseOnContext context;
    private final UsePhase usePhase;
    private ItemInteractionResult cancellationResult;

    public UseItemOnBlockEvent(Player player, ItemStack itemStack, UseOnContext context, UsePhase usePhase) {
        this.player = player;
        this.itemStack = itemStack;
        this.context = context;
        this.usePhase = usePhase;
    }

    public Player getPlayer() {
        return player;
    }

    public ItemStack getItemStack() {
        return itemStack;
    }

    public UseOnContext getUseOnContext() {
        return context;
    }

    public UsePhase getUsePhase() {
        return usePhase;
    }

    public ItemInteractionResult getCancellationResult() {
        return cancellationResult;
    }

    public void setCancellationResult(ItemInteractionResult result) {
        cancellationResult = result;
    }

    /** Cancels the use and sets what the host returns for it. */
    public void cancelWithResult(ItemInteractionResult result) {
        setCanceled(true);
        setCancellationResult(result);
    }

    public enum UsePhase {
        ITEM_BEFORE_BLOCK,
        BLOCK,
        ITEM_AFTER_BLOCK
    }
}
