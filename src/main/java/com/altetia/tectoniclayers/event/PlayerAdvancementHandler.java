/*
 * Once a second, for each server player in the Overworld, maps the player's block Y to a stacked
 * band and treats that band as a virtual dimension. A per-player map keeps the last virtual
 * dimension seen, so moving into another band fires the vanilla changed-dimension trigger. Being
 * in the Nether or End band also grants the matching vanilla story advancement. The map entry is
 * removed on a real dimension change and on logout, so the first sample afterwards only records a
 * starting point.
 */
package com.altetia.tectoniclayers.event;

import com.altetia.tectoniclayers.TectonicLayersMod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.advancements.CriteriaTriggers;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;

@EventBusSubscriber(modid = "tectoniclayers")
public class PlayerAdvancementHandler {
    /**
     * An absent entry means there is no starting point yet, so the next sample fires no trigger.
     */
    private static final Map<UUID, ResourceKey<Level>> LAST_VIRTUAL_DIMENSION = new ConcurrentHashMap<>();

    /**
     * A cada segundo, verifica em qual faixa empilhada o jogador está no Overworld,
     * dispara a troca de dimensão virtual e concede as conquistas correspondentes.
     */
    @SubscribeEvent
    public static void onPlayerTick(PlayerTickEvent.Post event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || player.level().dimension() != Level.OVERWORLD) {
            return;
        }

        // With tickCount 0, 20, 40 the check passes, so the work below runs once every 20 ticks.
        if (player.tickCount % 20 != 0) {
            return;
        }

        int playerY = player.getBlockY();
        ResourceKey<Level> currentVirtualDim = virtualDimensionFor(player);
        // The put call returns the previous value, so the old dimension is read and the new one is
        // stored in one step.
        ResourceKey<Level> lastVirtualDim = LAST_VIRTUAL_DIMENSION.put(player.getUUID(), currentVirtualDim);

        // For example, if the last sample was the Overworld band and this one is the Nether band,
        // the trigger gets the Overworld key and then the Nether key. A null last value skips the
        // trigger.
        if (lastVirtualDim != null && lastVirtualDim != currentVirtualDim) {
            CriteriaTriggers.CHANGED_DIMENSION.trigger(player, lastVirtualDim, currentVirtualDim);
        }

        // This runs every second while the player stays in the band, and awardAdvancement skips
        // advancements that are already done.
        TectonicLayersMod.StackedBand band = TectonicLayersMod.stackedBandForBlockY(playerY);
        if (band == TectonicLayersMod.StackedBand.NETHER) {
            awardAdvancement(player, "minecraft:story/enter_the_nether");
        }

        if (band == TectonicLayersMod.StackedBand.END) {
            awardAdvancement(player, "minecraft:story/enter_the_end");
        }
    }

/**
 * Grants every remaining criterion, so the advancement completes whatever its own criteria are. An
 * id that the server does not know is ignored.
 */
private static void awardAdvancement(ServerPlayer player, String advancementId) {
        AdvancementHolder advancement = player.server.getAdvancements().get(ResourceLocation.parse(advancementId));
        if (advancement != null) {
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(advancement);
            if (!progress.isDone()) {
                for (String criterion : progress.getRemainingCriteria()) {
                    player.getAdvancements().award(advancement, criterion);
                }
            }
        }
    }

    /**
     * Disparado quando a dimensão do jogador realmente muda; limpa o cache
     * da dimensão virtual na transição real.
     */
    @SubscribeEvent
    public static void onPlayerChangeDimension(PlayerEvent.PlayerChangedDimensionEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            // Without this, the first sample back in the Overworld would compare against a stale
            // band.
            LAST_VIRTUAL_DIMENSION.remove(player.getUUID());
        }
    }

    /**
     * Limpa as referências do jogador de nossos caches quando ele sai do mundo,
     * evitando vazamentos de memória (memory leaks).
     */
    @SubscribeEvent
    public static void onPlayerLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            LAST_VIRTUAL_DIMENSION.remove(player.getUUID());
        }
    }

    private static ResourceKey<Level> virtualDimensionFor(ServerPlayer player) {
        if (player.level().dimension() != Level.OVERWORLD) {
            return player.level().dimension();
        }
        // Any band other than NETHER or END counts as the Overworld.
        return switch (TectonicLayersMod.stackedBandForBlockY(player.getBlockY())) {
            case NETHER -> TectonicLayersMod.getNetherDimensionKey();
            case END -> TectonicLayersMod.getEndDimensionKey();
            default -> Level.OVERWORLD;
        };
    }
}
