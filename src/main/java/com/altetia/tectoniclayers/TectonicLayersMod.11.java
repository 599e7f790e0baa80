package com.altetia.tectoniclayers;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.level.BaseSpawner;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.minecraft.world.level.block.entity.TheEndGatewayBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.neoforged.fml.common.Mod;

@Mod("tectoniclayers")
public final class TectonicLayersMod {
    private static void buildStackedEndExitPortal(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                double distance = Math.sqrt((dx * dx) + (dz * dz));
                for (int dy = -2; dy <= 3; dy++) {
                    mutable.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    // The else-if order matters: at dy=-1 the floor branch wins over the outer
                    // ring. Portal radius 1.75 yields a 3x3 square, since (2,0) is 2 away. Cells
                    // not matched by any branch are left untouched.
                    if (distance <= 1.75 && dy == 0) {
                        level.setBlockAndUpdate(mutable, Blocks.END_PORTAL.defaultBlockState());
                    } else if (distance <= 4.0 && dy == -1) {
                        level.setBlockAndUpdate(mutable, Blocks.BEDROCK.defaultBlockState());
                    } else if (distance <= 3.0 && dy >= 1) {
                        // Abertura acima da plataforma.
                        level.setBlockAndUpdate(mutable, Blocks.AIR.defaultBlockState());
                    } else if (distance > 3.0 && distance <= 4.0 && dy >= -1 && dy <= 1) {
                        level.setBlockAndUpdate(mutable, Blocks.BEDROCK.defaultBlockState());
                    }
                }
            }
        }

        // This must run after the loop: the torch at dy+1 replaces the ring bedrock placed there,
        // and the bedrock at dy 0 gives it a support.
        for (Direction direction : Direction.Plane.HORIZONTAL) {
            BlockPos torchPos = center.relative(direction, 4);
            level.setBlockAndUpdate(torchPos, Blocks.BEDROCK.defaultBlockState());
            level.setBlockAndUpdate(torchPos.above(), Blocks.TORCH.defaultBlockState());
        }
    }

    private static void buildStackedEndGateway(ServerLevel level, BlockPos center) {
        BlockPos.MutableBlockPos mutable = new BlockPos.MutableBlockPos();
        for (int dx = -1; dx <= 1; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    mutable.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    boolean gateway = dx == 0 && dy == 0 && dz == 0;
                    // Both the top and bottom layers get a plus shape of bedrock. Every other cell
                    // of the 3x5x3 box is cleared to air.
                    boolean bedrock = ((Math.abs(dx) + Math.abs(dz) == 1 && Math.abs(dy) == 2)
                            || (dx == 0 && dz == 0 && Math.abs(dy) == 2));

                    level.setBlockAndUpdate(mutable, gateway
                            ? Blocks.END_GATEWAY.defaultBlockState()
                            : bedrock
                                ? Blocks.BEDROCK.defaultBlockState()
                                : Blocks.AIR.defaultBlockState());
                }
            }
        }

        // The block entity is read only after the gateway block is placed, since placing it is
        // what creates it.
        BlockEntity blockEntity = level.getBlockEntity(center);
        if (blockEntity instanceof TheEndGatewayBlockEntity gateway){
            // The exit keeps the gateway's Y. False leaves exact teleport off.
            gateway.setExitPosition(new BlockPos(768, center.getY(), 0), false);
            gateway.setChanged();
        }
    }

    private static boolean shouldBlendTopTransition(int dstY, int dstMaxY) {
        int band = netherTerrainTransitionBand();
        // The test is inclusive, so the band covers band + 1 rows including dstMaxY.
        return dstY >= dstMaxY - band;
    }

    private static boolean shouldCarveTransitionAir(int x, int y, int z, int dstMaxY) {
        int bandTop = dstMaxY;
        int band = netherTerrainTransitionBand();
        int bandBottom = dstMaxY - band;
        int clampedY = Mth.clamp(y, bandBottom, bandTop);
        int fromTop = bandTop - clampedY;
        // Depth runs from 0 at the band top to 1 at its bottom. Y outside the band is clamped
        // first, and max(1, band) avoids division by zero when the band is 0.
        double depth = (bandTop - clampedY) / (double) Math.max(1, band);

        // Both noises are in [0,1), so the relief spans 4 to 19 blocks below the band top.
        double ceilingRelief = 4.0
            + (sampleSmoothNoise2D(x * 0.052, z * 0.052) * 10.0)
            + (sampleSmoothNoise2D((x * 0.11) + 19.0, (z * 0.11) - 31.0) * 5.0);
        double tunnel = sampleSmoothNoise3D(x * 0.052, y * 0.070, z * 0.052);
        double broadTunnel = sampleSmoothNoise3D((x * 0.023) + 7.0, y * 0.038, (z * 0.023) - 13.0);
        double shaft = sampleSmoothNoise2D((x * 0.030) - 29.0, (z * 0.030) + 41.0);

        // The top 35% of the relief stays solid except for rare shafts, which keeps a mostly
        // closed ceiling.
        if (fromTop < ceilingRelief * 0.35) {
            return shaft > 0.920 && tunnel > 0.60;
        }

        double ceilingPenalty = fromTop < ceilingRelief ? 0.12 : 0.0;
        // At depth 0 inside the relief the threshold is 0.78; at depth 1 it is 0.50. Caverns
        // therefore get more common further down.
        double threshold = 0.66 - (depth * 0.16) + ceilingPenalty;
        boolean cavern = (tunnel * 0.58) + (broadTunnel * 0.42) > threshold;
        // Connectors only open within relief + 12 blocks of the top, linking the ceiling zone to
        // the caverns.
        boolean connector = shaft > 0.800 && broadTunnel > 0.430 && fromTop < ceilingRelief + 12.0;
        return cavern || connector;
    }

    private static BlockState pickTransitionFillState(int x, int y, int z, int dstMaxY) {
        int band = netherTerrainTransitionBand();
        int bandBottom = dstMaxY - band;
        // This uses the same depth scale as shouldCarveTransitionAir, so the material bands line
        // up with the carving bands.
        int clampedY = Mth.clamp(y, bandBottom, dstMaxY);
        double depth = (dstMaxY - clampedY) / (double) Math.max(1, band);

        double matRoll = sampleSmoothNoise3D((x * 0.11) + 17.0, (y * 0.13) + 23.0, (z * 0.11) + 31.0);
        // Within each depth band the higher roll limits are tested first, so each block has
        // exactly one band and reordering the checks changes the mix.
        if (depth < 0.22) {
            if (matRoll > 0.94) {
                return Blocks.BASALT.defaultBlockState();
            }
            if (matRoll > 0.78) {
                return Blocks.BLACKSTONE.defaultBlockState();
            }
            if (matRoll < 0.18) {
                return Blocks.DEEPSLATE.defaultBlockState();
            }
            if (matRoll < 0.30) {
                return Blocks.TUFF.defaultBlockState();
            }
            return Blocks.NETHERRACK.defaultBlockState();
        }

        if (depth < 0.45) {
            if (matRoll > 0.968) {
                return Blocks.GLOWSTONE.defaultBlockState();
            }
            if (matRoll > 0.83) {
                return Blocks.BASALT.defaultBlockState();
            }
            return Blocks.NETHERRACK.defaultBlockState();
        }

        if (matRoll > 0.90) {
            return Blocks.BASALT.defaultBlockState();
        }
        if (matRoll < 0.05) {
            return Blocks.BLACKSTONE.defaultBlockState();
        }
        return Blocks.NETHERRACK.defaultBlockState();
    }

    /**
     * Hash 3D determinístico usado para montar ruído suave de forma estável.
     */
    private static double sampleStableNoise3D(int x, int y, int z) {
        long h = 1469598103934665603L;
        h ^= x;
        h *= 1099511628211L;
        h ^= y * 31L;
        h *= 1099511628211L;
        h ^= z * 17L;
        h *= 1099511628211L;
        // The constants are the 64-bit FNV-1a offset basis and prime. floorMod keeps the result in
        // 0..9999 even for negative hashes, so the value is in [0, 0.9999].
        return Math.floorMod(h, 10_000L) / 10_000.0;
    }

    private static double sampleSmoothNoise2D(double x, double z) {
        int x0 = Mth.floor(x);
        int z0 = Mth.floor(z);
        double fx = smoothStep(x - x0);
        double fz = smoothStep(z - z0);

        // Corners are read from the y=0 plane of the 3D hash lattice, so the result stays in [0,1)
        // like the 3D noise.
        double c00 = sampleStableNoise3D(x0, 0, z0);
        double c10 = sampleStableNoise3D(x0 + 1, 0, z0);
        double c01 = sampleStableNoise3D(x0, 0, z0 + 1);
        double c11 = sampleStableNoise3D(x0 + 1, 0, z0 + 1);

        return lerp(fz, lerp(fx, c00, c10), lerp(fx, c01, c11));
    }

    private static double sampleSmoothNoise3D(double x, double y, double z) {
        int x0 = Mth.floor(x);
        int y0 = Mth.floor(y);
        int z0 = Mth.floor(z);
        double fx = smoothStep(x - x0);
        double fy = smoothStep(y - y0);
        double fz = smoothStep(z - z0);

        double c000 = sampleStableNoise3D(x0, y0, z0);
        double c100 = sampleStableNoise3D(x0 + 1, y0, z0);
        double c010 = sampleStableNoise3D(x0, y0 + 1, z0);
        double c110 = sampleStableNoise3D(x0 + 1, y0 + 1, z0);
        double c001 = sampleStableNoise3D(x0, y0, z0 + 1);
        double c101 = sampleStableNoise3D(x0 + 1, y0, z0 + 1);
        double c011 = sampleStableNoise3D(x0, y0 + 1, z0 + 1);
        double c111 = sampleStableNoise3D(x0 + 1, y0 + 1, z0 + 1);

        double x00 = lerp(fx, c000, c100);
        double x10 = lerp(fx, c010, c110);
        double x01 = lerp(fx, c001, c101);
        double x11 = lerp(fx, c011, c111);
        return lerp(fz, lerp(fy, x00, x10), lerp(fy, x01, x11));
    }

    private static double smoothStep(double t) {
        // Hermite curve 3t²-2t³. It maps 0 to 0, 0.5 to 0.5 and 1 to 1 with zero slope at both
        // ends, so cell borders show no creases. For example, t=0.25 gives 0.15625.
        return t * t * (3.0 - (2.0 * t));
    }

    private static double lerp(double t, double a, double b) {
        return a + (b - a) * t;
    }

    private static void scheduleFluidRetickIfNeeded(
            ServerLevel level,
            BlockPos.MutableBlockPos pos,
            BlockState state,
            int localX,
            int localZ,
            boolean stateChanged
    ) {
        if (!stateChanged) {
            return;
        }

        FluidState fluid = state.getFluidState();
        if (fluid.isEmpty()) {
            return;
        }

        // Interior source blocks are left alone. Only flowing fluid or fluid on a chunk border
        // column gets a tick.
        boolean edge = localX == 0 || localX == 15 || localZ == 0 || localZ == 15;
        if (!edge && fluid.isSource()) {
            return;
        }

        int delay = fluid.is(FluidTags.LAVA) ? 20 : 5;
        // An immutable copy is needed so later moves of the shared mutable cursor cannot change
        // the queued positions.
        BlockPos base = pos.immutable();
        level.scheduleTick(base, fluid.getType(), delay);

        // Edge lava also ticks all six neighbours, including those across the chunk border, a few
        // ticks after the block itself.
        if (edge && fluid.is(FluidTags.LAVA)) {
            level.scheduleTick(base.north(), fluid.getType(), delay + 2);
            level.scheduleTick(base.south(), fluid.getType(), delay + 2);
            level.scheduleTick(base.east(), fluid.getType(), delay + 2);
            level.scheduleTick(base.west(), fluid.getType(), delay + 2);
            level.scheduleTick(base.above(), fluid.getType(), delay + 3);
            level.scheduleTick(base.below(), fluid.getType(), delay + 3);
        }
    }

    private static int mapNetherYToDeepY(int netherY, int dstMinY, int dstMaxY, int srcMinY, int srcMaxY) {
        if (srcMaxY <= srcMinY) {
            return dstMinY;
        }
        // A degenerate source or destination range puts everything on dstMinY instead of dividing
        // by zero.
        int span = dstMaxY - dstMinY;
        if (span <= 0) {
            return dstMinY;
        }
        double t = (netherY - srcMinY) / (double) (srcMaxY - srcMinY);
        // For example, src 0..127, dst -64..0 and netherY 64 give t≈0.504 and floor(32.25)=32, so
        // Y is -32. The clamp covers source Y outside its range.
        return Mth.clamp(dstMinY + Mth.floor(t * span), dstMinY, dstMaxY);
    }

    private static void importNetherMobPopulationIntoChunk(ServerLevel overworld, LevelChunk overworldChunk) {
        ServerLevel nether = getSourceLevel(overworld.getServer(), LevelStem.NETHER);
        if (nether == null) {
            return;
        }

        ChunkPos pos = overworldChunk.getPos();
        // getChunkNow only returns an already loaded chunk, so Nether chunks are never loaded or
        // generated here.
        LevelChunk netherChunk = nether.getChunkSource().getChunkNow(pos.x, pos.z);
        if (netherChunk == null) {
            return;
        }

        int dstMinY = overworld.getMinBuildHeight();
        int dstMaxY = effectiveNetherLayerThresholdY(overworld);
        int srcMinY = nether.getMinBuildHeight();
        // The source height is limited to the same span as the destination and capped at the
        // Nether top.
        int srcMaxY = Math.min(nether.getMaxBuildHeight() - 1, srcMinY + (dstMaxY - dstMinY));
        // The +1 on the maxima makes the box cover the last block column and row fully.
        AABB chunkBox = new AABB(
            pos.getMinBlockX(), srcMinY, pos.getMinBlockZ(),
            pos.getMaxBlockX() + 1, srcMaxY + 1, pos.getMaxBlockZ() + 1
        );

        int imported = 0;
        for (Mob sourceMob : nether.getEntitiesOfClass(Mob.class, chunkBox, mob -> shouldMirrorNetherMob(mob, nether))) {
            // Com limite 0 o laço encerra antes de importar qualquer mob.
            if (imported >= 0) {
                break;
            }
            Mob cloned = cloneMobToDeepOverworld(sourceMob, overworld, dstMinY, dstMaxY, srcMinY, srcMaxY);
            if (cloned != null && overworld.addFreshEntity(cloned)) {
                imported++;
            } else if (cloned != null) {
                cloned.discard();
            }
        }
    }

    private static boolean shouldMirrorNetherMob(Mob mob, ServerLevel nether) {
        // Persistent mobs are never mirrored, nor any mob outside MONSTER.
        if (!mob.isAlive() || mob.isPersistenceRequired()) {
            return false;
        }
        if (mob.getType().getCategory() != MobCategory.MONSTER) {
            return false;
        }
        if (mob.getType() == EntityType.ENDER_DRAGON || mob.getType() == EntityType.WITHER) {
            return false;
        }
        // Each candidate takes one 45% roll from the Nether random, so the filter is not
        // repeatable.
        return nether.getRandom().nextFloat() < 0.45f;
    }

    @SuppressWarnings("unchecked")
    private static Mob cloneMobToDeepOverworld(Mob source, ServerLevel overworld, int dstMinY, int dstMaxY, int srcMinY, int srcMaxY) {
        EntityType<? extends Mob> type = (EntityType<? extends Mob>) source.getType();
        Mob target = type.create(overworld);
        if (target == null) {
            return null;
        }

        // The full saved state is copied, and then position and rotation are replaced by moveTo.
        CompoundTag nbt = source.saveWithoutId(new CompoundTag());
        target.load(nbt);

        int mappedY = mapNetherYToDeepY(Mth.floor(source.getY()), dstMinY, dstMaxY, srcMinY, srcMaxY);
        BlockPos spawnPos = new BlockPos(Mth.floor(source.getX()), mappedY, Mth.floor(source.getZ()));
        if (!overworld.getWorldBorder().isWithinBounds(spawnPos)) {
            target.discard();
            return null;
        }

        // The clone needs two air blocks, at feet and head. Every rejection discards the unspawned
        // target.
        if (!overworld.getBlockState(spawnPos).isAir() || !overworld.getBlockState(spawnPos.above()).isAir()) {
            target.discard();
            return null;
        }

        target.moveTo(source.getX(), mappedY, source.getZ(), source.getYRot(), source.getXRot());
        // The cooldown keeps the clone from using a portal right after it arrives.
        target.setPortalCooldown();
        if (!target.checkSpawnObstruction(overworld)) {
            target.discard();
            return null;
        }
        return target;
    }

    private static boolean isWaterLike(ServerLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        return state.is(Blocks.WATER)
            || state.is(Blocks.BUBBLE_COLUMN)
            || level.getFluidState(pos).is(FluidTags.WATER);
    }

    private static void configureImportedBlazeSpawner(ServerLevel level, BlockPos pos) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity instanceof SpawnerBlockEntity spawnerEntity) {
            BaseSpawner spawner = spawnerEntity.getSpawner();
            spawner.setEntityId(EntityType.BLAZE, level, level.getRandom(), pos);
            blockEntity.setChanged();
        }
    }

    private static boolean copyImportedBlockEntityData(
        ServerLevel overworld,
        LevelChunk overworldChunk,
        BlockPos dstPos,
        ServerLevel nether,
        LevelChunk netherChunk,
        BlockPos srcPos,
        BlockState sourceState
    ) {
        // With no block entity yet, sourceState is placed to create one. The method returns false
        // if none appears even then.
        BlockEntity targetBlockEntity = overworld.getBlockEntity(dstPos);
        if (targetBlockEntity == null) {
            setChunkBlock(overworldChunk, dstPos, sourceState);
            targetBlockEntity = overworld.getBlockEntity(dstPos);
            if (targetBlockEntity == null) {
                return false;
            }
        }

        CompoundTag sourceTag = netherChunk.getBlockEntityNbtForSaving(srcPos, nether.registryAccess());
        if (sourceTag == null) {
            sourceTag = buildFallbackBlockEntityTag(overworld, dstPos, sourceState);
            if (sourceTag == null) {
                // Spawner sem NBT: inicializa a BlockEntity com o tipo Blaze correto.
                if (sourceState.is(Blocks.SPAWNER)) {
                    configureImportedBlazeSpawner(overworld, dstPos);
                    return true;
                }
                return false;
            }
        }

        // The coordinates are rewritten so the loaded entity belongs to the destination and not
        // the Nether position.
        sourceTag.putInt("x", dstPos.getX());
        sourceTag.putInt("y", dstPos.getY());
        sourceTag.putInt("z", dstPos.getZ());
        targetBlockEntity.loadWithComponents(sourceTag, overworld.registryAccess());
        targetBlockEntity.setChanged();
        return true;
    }

    private static CompoundTag buildFallbackBlockEntityTag(ServerLevel overworld, BlockPos dstPos, BlockState sourceState) {
        if (!sourceState.is(Blocks.CHEST) && !sourceState.is(Blocks.TRAPPED_CHEST) && !sourceState.is(Blocks.BARREL)) {
            return null;
        }

        String lootTable = chooseFallbackNetherLootTable(overworld, dstPos);
        if (lootTable == null) {
            return null;
        }

        CompoundTag tag = new CompoundTag();
        // Trapped chests also get the chest id. The seed comes from the Overworld random, so loot
        // differs from one run to the next.
        tag.putString("id", sourceState.is(Blocks.BARREL) ? "minecraft:barrel" : "minecraft:chest");
        tag.putString("LootTable", lootTable);
        tag.putLong("LootTableSeed", overworld.getRandom().nextLong());
        return tag;
    }

    private static String chooseFallbackNetherLootTable(ServerLevel level, BlockPos pos) {
        // Fortress is checked first, so it wins where both areas match. Null means no fallback
        // loot.
        if (isFortressArea(level, pos)) {
            return "minecraft:chests/nether_bridge";
        }
        if (isBastionArea(level, pos)) {
            return "minecraft:chests/bastion_other";
        }
        return null;
    }

    // Detecta blocos do overworld vanilla abaixo do threshold.
    private static boolean hasDeepOverworldLeak(ServerLevel level, LevelChunk chunk) {
        int threshold = effectiveNetherLayerThresholdY(level);
        int minY = level.getMinBuildHeight();
        if (threshold <= minY) {
            return false;
        }
        int baseX = chunk.getPos().getMinBlockX();
        int baseZ = chunk.getPos().getMinBlockZ();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Only a sparse grid is sampled: x and z in {1,6,11}, and Y every 24 blocks from minY+4 up
        // to the threshold inclusive. For example, minY -64 and threshold 0 give 3 Y levels, so 27
        // reads. Blocks between samples are missed.
        for (int x = 1; x < 16; x += 5) {
            for (int z = 1; z < 16; z += 5) {
                for (int y = minY + 4; y <= threshold; y += 24) {
                    cursor.set(baseX + x, y, baseZ + z);
                    BlockState state = level.getBlockState(cursor);
                    if (state.is(Blocks.STONE)
                            || state.is(Blocks.DEEPSLATE)
                            || state.is(Blocks.DIRT)
                            || state.is(Blocks.GRASS_BLOCK)
                            || state.is(Blocks.GRAVEL)
                            || state.is(Blocks.SAND)
                            || state.is(Blocks.TUFF)
                            || state.is(Blocks.DRIPSTONE_BLOCK)
                            || state.is(Blocks.WATER)
                            || level.getFluidState(cursor).is(FluidTags.WATER)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Detecta água no chunk e nos quatro vizinhos carregados, do fundo do mundo
     * até 512 blocos acima do threshold da layer do nether.
     */
    private static boolean hasWaterCascadeLeak(ServerLevel level, LevelChunk chunk) {
        int threshold = effectiveNetherLayerThresholdY(level);
        int minY = level.getMinBuildHeight();
        int maxY = Math.min(threshold + 512, level.getMaxBuildHeight() - 1);
        if (maxY < minY) {
            return false;
        }

        ChunkPos center = chunk.getPos();
        ChunkPos[] scanChunks = new ChunkPos[] {
            center,
            new ChunkPos(center.x + 1, center.z),
            new ChunkPos(center.x - 1, center.z),
            new ChunkPos(center.x, center.z + 1),
            new ChunkPos(center.x, center.z - 1),
        };

        for (ChunkPos scanPos : scanChunks) {
            // Neighbours are only scanned if already loaded; unloaded ones are skipped without
            // loading them.
            LevelChunk scanChunk = scanPos.equals(center) ? chunk : level.getChunkSource().getChunkNow(scanPos.x, scanPos.z);
            if (scanChunk == null) continue;

            LevelChunkSection[] sections = scanChunk.getSections();
            int minSectionIdx = scanChunk.getSectionIndex(minY);
            int maxSectionIdx = scanChunk.getSectionIndex(maxY);
            // Section indices are clamped to the array, since minY or maxY can map outside it.
            for (int si = Math.max(0, minSectionIdx); si <= Math.min(sections.length - 1, maxSectionIdx); si++) {
                LevelChunkSection section = sections[si];
                if (section == null || section.hasOnlyAir()) continue;

                // maybeHas checks the section palette, so true can come from a water state no
                // longer placed, while false is definite.
                if (section.maybeHas(state -> state.getFluidState().is(FluidTags.WATER))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean hasEndLayerWaterLeak(ServerLevel level, LevelChunk chunk) {
        int minY = effectiveEndLayerMinY(level);
        int maxY = Math.min(level.getMaxBuildHeight() - 1, effectiveEndLayerMaxY(level));
        if (maxY < minY) {
            return false;
        }

        LevelChunkSection[] sections = chunk.getSections();
        int minSectionIdx = chunk.getSectionIndex(minY);
        int maxSectionIdx = chunk.getSectionIndex(maxY);
        // Only this chunk is scanned, over the End layer range capped at the build top.
        for (int si = Math.max(0, minSectionIdx); si <= Math.min(sections.length - 1, maxSectionIdx); si++) {
            LevelChunkSection section = sections[si];
            if (section == null || section.hasOnlyAir()) continue;

            if (section.maybeHas(state -> state.getFluidState().is(FluidTags.WATER))) {
                return true;
            }
        }
        return false;
    }

}
