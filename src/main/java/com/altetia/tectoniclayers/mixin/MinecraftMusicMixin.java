/*
 * Picks music on the client before vanilla does while the player is in an Overworld level, based
 * on which stacked visual layer the player's Y falls in. The End layer always gets End music; the
 * Nether layer gets the music of the biome at the player's block when that biome has any. Every
 * other case falls through to vanilla's choice.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.client.StackedBiomeFogHandler;

import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.sounds.Music;
import net.minecraft.sounds.Musics;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Ensures stacked End/Nether bands use the correct music and biome ambient BGM.
 */
@Mixin(Minecraft.class)
public abstract class MinecraftMusicMixin {
    @Shadow public LocalPlayer player;
    @Shadow public ClientLevel level;

    /**
     * Injected at HEAD and cancellable, so setting a value skips vanilla's selection entirely.
     */
    @Inject(method = "getSituationalMusic", at = @At("HEAD"), cancellable = true)
    private void tectonic$overrideSituationalMusic(CallbackInfoReturnable<Music> cir) {
        if (player == null || level == null || level.dimension() != Level.OVERWORLD) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        StackedBiomeFogHandler.VisualLayer layer =
            StackedBiomeFogHandler.visualLayerForY(mc, player.getY());
        if (layer == StackedBiomeFogHandler.VisualLayer.END) {
            cir.setReturnValue(Musics.END);
            return;
        }
        if (layer == StackedBiomeFogHandler.VisualLayer.NETHER) {
            Optional<Music> biomeMusic =
                level.getBiome(player.blockPosition()).value().getBackgroundMusic();
            // A Nether-band biome without background music leaves the choice to vanilla.
            if (biomeMusic.isPresent()) {
                cir.setReturnValue(biomeMusic.get());
            }
        }
    }
}
