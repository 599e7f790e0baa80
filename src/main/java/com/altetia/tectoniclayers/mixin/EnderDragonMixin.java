/*
 * Lets an Ender Dragon living in the Overworld fight as it would in the End while it is in the
 * stacked End band. The constructor hook gives server-side Overworld dragons a boss bar. The
 * aiStep hook logs the first tick, corrects fight origin, phase and path nodes through
 * tectonic$ensureStackedEndVanillaState, and keeps the bar's progress and viewers current. Both
 * hurt hooks pass accepted player damage to one routine that switches a circling dragon into
 * strafing. The shadowed nodes, nodeAdjacency and fight origin are vanilla state rewritten in
 * place.
 */
package com.altetia.tectoniclayers.mixin;

import com.altetia.tectoniclayers.StackedDragonBossBar;
import com.altetia.tectoniclayers.TectonicLayersMod;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.boss.EnderDragonPart;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.enderdragon.phases.DragonStrafePlayerPhase;
import net.minecraft.world.entity.boss.enderdragon.phases.EnderDragonPhase;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(EnderDragon.class)
public abstract class EnderDragonMixin implements StackedDragonBossBar {
    /**
     * Set to the dragon's position on the first Overworld server aiStep and then kept, since it is
     * only assigned while null.
     */
    @Unique
    private Vec3 tectonic$anchor = null;
    /**
     * Per-object flag so the diagnostic line in tectonic$trackAnchor is logged once for each
     * dragon instance.
     */
    @Unique
    private boolean tectonic$loggedFirstAiStep = false;

    /**
     * Copied entry by entry into nodeAdjacency when nodes are rebuilt, one value for each of the
     * 24 nodes.
     */
    @Unique
    private static final int[] TECTONIC$VANILLA_NODE_ADJACENCY = {
        6146, 8197, 8202, 16404, 32808, 32848, 65696, 131392,
        131712, 263424, 526848, 525313, 1581057, 3166214, 2138120, 6373424,
        4358208, 12910976, 9044480, 9706496, 15216640, 13688832, 11763712,
        8257536
    };

    /**
     * Null on the client, outside the Overworld, and after death or tectonic$clearBossBar; every
     * use checks for null first.
     */
    @Unique
    private ServerBossEvent tectonic$bossEvent;

    /**
     * The rebuild writes indices 0 to 23 here and in nodeAdjacency, so both arrays need at least
     * 24 slots.
     */
    @Shadow private Node[] nodes;
    @Shadow private int[] nodeAdjacency;

    @Shadow public abstract BlockPos getFightOrigin();
    @Shadow public abstract void setFightOrigin(BlockPos pPos);

    /**
     * Runs after construction; only a server-side Overworld dragon gets a bar, pink with a
     * progress overlay, boss music and world fog.
     */
    @Inject(method = "<init>", at = @At("RETURN"))
    private void tectonic$initBossEvent(EntityType<?> entityType, Level level, CallbackInfo ci) {
        if (!level.isClientSide && level.dimension() == Level.OVERWORLD) {
            EnderDragon dragon = (EnderDragon) (Object) this;
            this.tectonic$bossEvent = (ServerBossEvent) new ServerBossEvent(
                dragon.getDisplayName(),
                BossEvent.BossBarColor.PINK,
                BossEvent.BossBarOverlay.PROGRESS
            ).setPlayBossMusic(true).setCreateWorldFog(true);
        }
    }

    /**
     * Injected at HEAD so origin, phase and nodes are corrected before vanilla AI reads them in
     * the same tick.
     */
    @Inject(method = "aiStep", at = @At("HEAD"))
    private void tectonic$trackAnchor(CallbackInfo ci) {
        EnderDragon dragon = (EnderDragon) (Object) this;
        Level level = dragon.level();
        if (!level.isClientSide && level.dimension() == Level.OVERWORLD) {
            ServerLevel serverLevel = level instanceof ServerLevel sl ? sl : null;
            if (serverLevel == null) return;
            if (!this.tectonic$loggedFirstAiStep) {
                BlockPos origin = this.getFightOrigin();
                TectonicLayersMod.LOGGER.info(
                    "EnderDragon first aiStep: id={} pos=({}, {}, {}) fightOrigin=({}, {}, {}) phase={} level={} band={}",
                    dragon.getStringUUID(),
                    dragon.getX(),
                    dragon.getY(),
                    dragon.getZ(),
                    origin.getX(),
                    origin.getY(),
                    origin.getZ(),
                    dragon.getPhaseManager().getCurrentPhase().getPhase(),
                    level.dimension().location(),
                    TectonicLayersMod.stackedBandForBlockY(dragon.getBlockY())
                );
                this.tectonic$loggedFirstAiStep = true;
            }
            // Runs every tick; it returns at once while the dragon is more than 32 blocks under
            // the End band floor.
            this.tectonic$ensureStackedEndVanillaState(dragon, level);

            if (this.tectonic$anchor == null) {
                this.tectonic$anchor = dragon.position();
            }

            if (this.tectonic$bossEvent != null) {
                if (dragon.isDeadOrDying()) {
                    this.tectonic$bossEvent.removeAllPlayers();
                    this.tectonic$bossEvent.setVisible(false);
                    this.tectonic$bossEvent = null;
                } else {
                    // Progress is the health fraction, so 100 of 200 health shows a half bar.
                    this.tectonic$bossEvent.setProgress(dragon.getHealth() / dragon.getMaxHealth());
                    // Players who left this level, to another dimension or by disconnecting, are
                    // not visited below, so they are taken off the bar here.
                    for (ServerPlayer player : List.copyOf(this.tectonic$bossEvent.getPlayers())) {
                        if (!serverLevel.players().contains(player)) {
                            this.tectonic$bossEvent.removePlayer(player);
                        }
                    }
                    for (ServerPlayer player : serverLevel.players()) {
                        // Comparing squared distance with 200 squared avoids a square root: a
                        // player 150 blocks away gives 22500, under 40000, and sees the bar; one
                        // at 250 is removed.
                        if (player.distanceToSqr(dragon) < 200.0 * 200.0) {
                            this.tectonic$bossEvent.addPlayer(player);
                        } else {
                            this.tectonic$bossEvent.removePlayer(player);
                        }
                    }
                }
            }
        }
    }

    /**
     * Same teardown as the death branch; a second call does nothing because the field is already
     * null.
     */
    @Override
    public void tectonic$clearBossBar() {
        if (this.tectonic$bossEvent != null) {
            this.tectonic$bossEvent.removeAllPlayers();
            this.tectonic$bossEvent.setVisible(false);
            this.tectonic$bossEvent = null;
        }
    }

    /**
     * The RETURN hook reads vanilla's result, so only damage that hurt accepted can trigger
     * retaliation.
     */
    @Inject(method = "hurt(Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("RETURN"))
    private void tectonic$onHurt(DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        EnderDragon dragon = (EnderDragon) (Object) this;
        if (cir.getReturnValue()) {
            this.tectonic$retaliateLikeVanilla(dragon, source);
        }
    }

    @Inject(method = "hurt(Lnet/minecraft/world/entity/boss/EnderDragonPart;Lnet/minecraft/world/damagesource/DamageSource;F)Z", at = @At("RETURN"))
    private void tectonic$onPartHurt(EnderDragonPart part, DamageSource source, float amount, CallbackInfoReturnable<Boolean> cir) {
        if (cir.getReturnValue()) {
            this.tectonic$retaliateLikeVanilla((EnderDragon) (Object) this, source);
        }
    }

    /**
     * On a server the band limits come from the effective End layer; otherwise the visual floor is
     * used and the top is floor plus 127, a 128-block band.
     */
    @Unique
    private void tectonic$ensureStackedEndVanillaState(EnderDragon dragon, Level level) {
        ServerLevel serverLevel = level instanceof ServerLevel sl ? sl : null;
        int endMinY = serverLevel != null
            ? TectonicLayersMod.effectiveEndLayerMinY(serverLevel)
            : TectonicLayersMod.activeEndVisualMinY();
        int endMaxY = serverLevel != null
            ? TectonicLayersMod.effectiveEndLayerMaxY(serverLevel)
            : endMinY + 127;
        // With the floor at 256, a dragon below Y 224 is left untouched.
        if (dragon.getY() < endMinY - 32.0D) return;

        BlockPos origin = this.getFightOrigin();
        // An origin more than 16 blocks off the floor is reset: with floor 256, an origin at Y 64
        // becomes (0, 256, 0).
        if (origin.getY() < endMinY - 16 || origin.getY() > endMinY + 16) {
            this.setFightOrigin(new BlockPos(0, endMinY, 0));
        }

        // Because this runs each tick, a dragon never stays in HOVERING while inside the band.
        if (dragon.getPhaseManager().getCurrentPhase().getPhase() == EnderDragonPhase.HOVERING) {
            dragon.getPhaseManager().setPhase(EnderDragonPhase.HOLDING_PATTERN);
        }

        // Only node 0 is checked: with floor 256 and top 383, a node 0 at Y 100 is under 240 and
        // triggers a full rebuild.
        if (this.nodes[0] == null || this.nodes[0].y < endMinY - 16 || this.nodes[0].y > endMaxY + 64) {
            this.tectonic$rebuildStackedEndNodes(level, endMinY, endMaxY);
        }
    }

    /**
     * Lays 24 nodes in three rings around the origin's X and Z: indices 0 to 11 at radius 60 every
     * 30 degrees, 12 to 19 at radius 40 every 45 degrees, 20 to 23 at radius 20 every 90 degrees.
     * Heights follow the terrain under each node.
     */
    @Unique
    private void tectonic$rebuildStackedEndNodes(Level level, int endMinY, int endMaxY) {
        BlockPos origin = this.getFightOrigin();
        int originX = origin.getX();
        int originZ = origin.getZ();

        for (int i = 0; i < 24; i++) {
            int x;
            int z;
            // Outer and inner rings sit 5 above the surface, the middle ring 15.
            int verticalOffset = 5;
            int step = i;
            if (i < 12) {
                // The angle is twice (-pi + step times pi/12); for i = 6 it is -pi, giving x = -60
                // and z about 0.
                x = MthFloor(60.0F * (float) Math.cos(2.0F * (-3.1415927F + 0.2617994F * step)));
                z = MthFloor(60.0F * (float) Math.sin(2.0F * (-3.1415927F + 0.2617994F * step)));
            } else if (i < 20) {
                step -= 12;
                x = MthFloor(40.0F * (float) Math.cos(2.0F * (-3.1415927F + 0.3926991F * step)));
                z = MthFloor(40.0F * (float) Math.sin(2.0F * (-3.1415927F + 0.3926991F * step)));
                verticalOffset += 10;
            } else {
                step -= 20;
                x = MthFloor(20.0F * (float) Math.cos(2.0F * (-3.1415927F + 0.7853982F * step)));
                z = MthFloor(20.0F * (float) Math.sin(2.0F * (-3.1415927F + 0.7853982F * step)));
            }

            int worldX = originX + x;
            int worldZ = originZ + z;
            int surfaceY = this.tectonic$findStackedEndSurfaceY(level, worldX, worldZ, endMinY, endMaxY);
            // Keeps each node at least 48 above the floor: floor 256, surface 270, middle ring
            // gives max(304, 285) = 304.
            int nodeY = Math.max(endMinY + 48, surfaceY + verticalOffset);
            this.nodes[i] = new Node(worldX, nodeY, worldZ);
            this.nodeAdjacency[i] = TECTONIC$VANILLA_NODE_ADJACENCY[i];
        }
    }

    /**
     * Scans down from the lower of build top and band top to the band floor and returns the first
     * block that is not air, water or lava. Returns floor plus 60 when the chunk is not already
     * loaded or the column holds nothing else.
     */
    @Unique
    private int tectonic$findStackedEndSurfaceY(Level level, int x, int z, int endMinY, int endMaxY) {
        // getChunkNow does not load chunks, so a rebuild never forces loading; block X -60 maps to
        // chunk -4.
        LevelChunk chunk = level instanceof ServerLevel serverLevel
            ? serverLevel.getChunkSource().getChunkNow(x >> 4, z >> 4)
            : null;
        if (chunk == null) return endMinY + 60;

        int maxY = Math.min(level.getMaxBuildHeight() - 1, endMaxY);
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos(x, maxY, z);
        for (int y = maxY; y >= endMinY; y--) {
            cursor.setY(y);
            BlockState state = chunk.getBlockState(cursor);
            if (!state.isAir() && !state.is(Blocks.WATER) && !state.is(Blocks.LAVA)) {
                return y;
            }
        }
        return endMinY + 60;
    }

    /**
     * Turns a player's hit on a circling or hovering dragon into a strafe at that player;
     * non-player damage, or a dragon more than 32 blocks under the floor, changes nothing.
     */
    @Unique
    private void tectonic$retaliateLikeVanilla(EnderDragon dragon, DamageSource source) {
        if (!dragon.level().isClientSide && dragon.level().dimension() == Level.OVERWORLD) {
            if (dragon.level() instanceof ServerLevel serverLevel
                && dragon.getY() < TectonicLayersMod.effectiveEndLayerMinY(serverLevel) - 32.0D) {
                return;
            }
            Entity entity = source.getEntity();
            if (entity instanceof Player player) {
                EnderDragonPhase phase = dragon.getPhaseManager().getCurrentPhase().getPhase();
                if (phase == EnderDragonPhase.HOLDING_PATTERN || phase == EnderDragonPhase.HOVERING) {
                    this.tectonic$ensureStackedEndVanillaState(dragon, dragon.level());
                    // After setPhase the current phase is the strafe instance, which makes the
                    // following cast valid.
                    dragon.getPhaseManager().setPhase(EnderDragonPhase.STRAFE_PLAYER);
                    ((DragonStrafePlayerPhase) dragon.getPhaseManager().getCurrentPhase()).setTarget(player);
                }
            }
        }
    }

    /**
     * The int cast truncates toward zero, so negatives step down: -59.5 casts to -59, is below it,
     * and becomes -60, while 59.5 gives 59.
     */
    @Unique
    private static int MthFloor(float value) {
        int i = (int) value;
        return value < i ? i - 1 : i;
    }
}
