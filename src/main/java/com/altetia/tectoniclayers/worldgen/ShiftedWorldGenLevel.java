/*
 * Wraps a WorldGenLevel so that features written for a native dimension can generate into a
 * vertical band of a taller stacked world. Block positions, boxes and point Ys are shifted by the
 * fixed offset stackedMinY - nativeMinY before they reach the delegate, unless the flag lets Ys
 * already inside the stacked band through unchanged. Block reads outside the addressable range
 * fall back to air, empty fluid or null, and writes there return false without touching the
 * delegate. Biomes, sea level, build height and heightmap results are reported in native terms,
 * while chunk, tick, light and server access pass straight through.
 */
package com.altetia.tectoniclayers.worldgen;

import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

public final class ShiftedWorldGenLevel implements WorldGenLevel {
    private final WorldGenLevel delegate;
    private final BiomeSource nativeBiomeSource;
    private final RandomState nativeRandomState;
    private final int nativeMinY;
    private final int nativeHeight;
    private final int nativeMaxY;
    /**
     * Inclusive bounds, in the delegate's coordinates, of the band this wrapper may address.
     */
    private final int stackedMinY;
    private final int stackedMaxY;
    private final int nativeSeaLevel;
    /**
     * When true, a Y already inside the stacked band is taken as stacked and passed on as is; when
     * false every Y is treated as native and shifted.
     */
    private final boolean acceptAlreadyStackedCoordinates;
    private final BiomeManager biomeManager;

    public ShiftedWorldGenLevel(
            WorldGenLevel delegate,
            BiomeSource nativeBiomeSource,
            RandomState nativeRandomState,
            int nativeMinY,
            int nativeHeight,
            int stackedMinY,
            int stackedMaxY,
            int nativeSeaLevel
    ) {
        // Defaults to accepting already-stacked coordinates.
        this(delegate, nativeBiomeSource, nativeRandomState, nativeMinY, nativeHeight, stackedMinY, stackedMaxY, nativeSeaLevel, true);
    }

    public ShiftedWorldGenLevel(
            WorldGenLevel delegate,
            BiomeSource nativeBiomeSource,
            RandomState nativeRandomState,
            int nativeMinY,
            int nativeHeight,
            int stackedMinY,
            int stackedMaxY,
            int nativeSeaLevel,
            boolean acceptAlreadyStackedCoordinates
    ) {
        this.delegate = delegate;
        this.nativeBiomeSource = nativeBiomeSource;
        this.nativeRandomState = nativeRandomState;
        this.nativeMinY = nativeMinY;
        this.nativeHeight = nativeHeight;
        // Inclusive top of the native range: nativeMinY 0 and nativeHeight 128 give 127.
        this.nativeMaxY = nativeMinY + nativeHeight - 1;
        this.stackedMinY = stackedMinY;
        this.stackedMaxY = stackedMaxY;
        this.nativeSeaLevel = nativeSeaLevel;
        this.acceptAlreadyStackedCoordinates = acceptAlreadyStackedCoordinates;
        // Biomes come from the native source at the coordinates given, with no shift, and are
        // zoomed with the world seed as the native dimension's are, so features see native biomes.
        this.biomeManager = new BiomeManager((x, y, z) -> nativeBiomeSource.getNoiseBiome(x, y, z, nativeRandomState.sampler()), BiomeManager.obfuscateSeed(delegate.getSeed()));
    }

    public boolean isNativeYInRange(int y) {
        return y >= nativeMinY && y <= nativeMaxY;
    }

    public boolean isStackedYInRange(int y) {
        return y >= stackedMinY && y <= stackedMaxY;
    }

    public WorldGenLevel delegate() {
        return delegate;
    }

    /**
     * Shifts by the fixed offset between the two floors, with no range check: with nativeMinY 0
     * and stackedMinY -512, native 10 becomes -502.
     */
    public int toStackedY(int nativeY) {
        return stackedMinY + (nativeY - nativeMinY);
    }

    public double toStackedY(double nativeY) {
        return nativeY + (stackedMinY - nativeMinY);
    }

    /**
     * Only the floor of y decides whether it counts as already stacked; the fractional part is
     * kept either way.
     */
    public double toDelegateY(double y) {
        if (acceptAlreadyStackedCoordinates && isStackedYInRange(Mth.floor(y))) {
            return y;
        }
        return toStackedY(y);
    }

    public BlockPos translate(BlockPos pos) {
        // A Y that lies in both ranges is taken as already stacked, so it is not shifted.
        if (acceptAlreadyStackedCoordinates && isStackedYInRange(pos.getY())) {
            return pos;
        }
        return new BlockPos(pos.getX(), toStackedY(pos.getY()), pos.getZ());
    }

    /**
     * The box passes through only when the floors of both minY and maxY lie in the stacked band;
     * otherwise the whole box is moved by the offset, even if one end was already stacked.
     */
    public AABB translate(AABB box) {
        if (acceptAlreadyStackedCoordinates
                && isStackedYInRange(Mth.floor(box.minY))
                && isStackedYInRange(Mth.floor(box.maxY))) {
            return box;
        }
        double offsetY = stackedMinY - nativeMinY;
        return box.move(0.0D, offsetY, 0.0D);
    }

    /**
     * Tests only the shifted value against the band, not whether nativeY is in the native range;
     * with stackedMinY -512 and stackedMaxY -400, native 127 maps to -385 and is rejected.
     */
    public boolean mapsInsideStackedBand(int nativeY) {
        int stackedY = toStackedY(nativeY);
        return stackedY >= stackedMinY && stackedY <= stackedMaxY;
    }

    /**
     * Decides which positions may be read or written: an already-stacked Y when the flag allows
     * it, or a native Y whose shifted value stays inside the band.
     */
    private boolean canAddress(BlockPos blockPos) {
        int y = blockPos.getY();
        return (acceptAlreadyStackedCoordinates && isStackedYInRange(y))
                || (isNativeYInRange(y) && mapsInsideStackedBand(y));
    }

    @Override
    public long getSeed() {
        return delegate.getSeed();
    }

    @Override
    public boolean ensureCanWrite(BlockPos blockPos) {
        // The range test runs first, so the delegate is only asked about addressable positions,
        // and at their translated Y.
        return canAddress(blockPos) && delegate.ensureCanWrite(translate(blockPos));
    }

    @Override
    public void setCurrentlyGenerating(Supplier<String> supplier) {
        delegate.setCurrentlyGenerating(supplier);
    }

    @Override
    public ChunkAccess getChunk(int x, int z) {
        // Chunk lookups take only X and Z, so they are forwarded without any Y shift.
        return delegate.getChunk(x, z);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return delegate.getChunk(x, z, status, create);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return delegate.hasChunk(x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos blockPos) {
        // Unaddressable positions read as air instead of reaching the delegate, so features
        // probing past the band see open space.
        if (!canAddress(blockPos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return delegate.getBlockState(translate(blockPos));
    }

    @Override
    public FluidState getFluidState(BlockPos blockPos) {
        if (!canAddress(blockPos)) {
            return Fluids.EMPTY.defaultFluidState();
        }
        return delegate.getFluidState(translate(blockPos));
    }

    @Override
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        // Only the Y is mapped, with no range check, so a Y outside both ranges is still shifted
        // by the offset.
        return delegate.getNearestPlayer(x, toDelegateY(y), z, distance, predicate);
    }

    @Override
    public int getSkyDarken() {
        return delegate.getSkyDarken();
    }

    /**
     * Returns the manager built in the constructor, which samples the native biome source at
     * unshifted coordinates.
     */
    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    public Holder<Biome> getUncachedNoiseBiome(int x, int y, int z) {
        return nativeBiomeSource.getNoiseBiome(x, y, z, nativeRandomState.sampler());
    }

    @Override
    public float getShade(Direction direction, boolean shaded) {
        return delegate.getShade(direction, shaded);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return delegate.getLightEngine();
    }

    @Override
    public boolean destroyBlock(BlockPos blockPos, boolean dropResources, Entity entity, int recursionLeft) {
        return ensureCanWrite(blockPos) && delegate.destroyBlock(translate(blockPos), dropResources, entity, recursionLeft);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos blockPos) {
        // Unaddressable positions report no block entity.
        if (!canAddress(blockPos)) {
            return null;
        }
        return delegate.getBlockEntity(translate(blockPos));
    }

    @Override
    public boolean setBlock(BlockPos blockPos, BlockState blockState, int flags, int recursionLeft) {
        // Writes go through ensureCanWrite, so an out-of-range position returns false and nothing
        // is written; destroyBlock and removeBlock take the same path.
        return ensureCanWrite(blockPos) && delegate.setBlock(translate(blockPos), blockState, flags, recursionLeft);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        double y = entity.getY();
        int blockY = Mth.floor(y);
        // Repeats the canAddress test on the floored entity Y, returning false before the entity
        // is touched.
        if (!(acceptAlreadyStackedCoordinates && isStackedYInRange(blockY))
                && !(isNativeYInRange(blockY) && mapsInsideStackedBand(blockY))) {
            return false;
        }
        // The entity itself is moved to the delegate Y, keeping X, Z and rotation, so once added
        // its position is in stacked coordinates.
        entity.moveTo(entity.getX(), toDelegateY(y), entity.getZ(), entity.getYRot(), entity.getXRot());
        return delegate.addFreshEntity(entity);
    }

    @Override
    public boolean removeBlock(BlockPos blockPos, boolean move) {
        return ensureCanWrite(blockPos) && delegate.removeBlock(translate(blockPos), move);
    }

    @Override
    public WorldBorder getWorldBorder() {
        return delegate.getWorldBorder();
    }

    @Override
    public boolean isClientSide() {
        return delegate.isClientSide();
    }

    @Override
    public ServerLevel getLevel() {
        return delegate.getLevel();
    }

    @Override
    public RegistryAccess registryAccess() {
        return delegate.registryAccess();
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return delegate.enabledFeatures();
    }

    @Override
    public LevelData getLevelData() {
        return delegate.getLevelData();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos blockPos) {
        // The position is translated but not range-checked.
        return delegate.getCurrentDifficultyAt(translate(blockPos));
    }

    @Override
    public MinecraftServer getServer() {
        return delegate.getServer();
    }

    @Override
    public ChunkSource getChunkSource() {
        return delegate.getChunkSource();
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return delegate.getBlockTicks();
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return delegate.getFluidTicks();
    }

    /**
     * Reports the native sea level rather than the delegate's, to match the native Ys callers work
     * in.
     */
    public int getSeaLevel() {
        return nativeSeaLevel;
    }

    @Override
    public RandomSource getRandom() {
        return delegate.getRandom();
    }

    // Scans the stacked band top-down and reports the height in native coordinates.
    public int getHeight(Heightmap.Types type, int x, int z) {
        // One mutable cursor is reused for every probe of the column.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();

        // Walks native Ys from the top down, so the first match is the highest.
        for (int nativeY = nativeMaxY; nativeY >= nativeMinY; nativeY--) {
            // Native Ys that map past stackedMaxY are skipped, so the layer above is never read.
            if (!mapsInsideStackedBand(nativeY)) {
                continue;
            }
            cursor.set(x, toStackedY(nativeY), z);
            // Reads the delegate directly, at the stacked Y.
            BlockState state = delegate.getBlockState(cursor);
            FluidState fluid = state.getFluidState();

            // WG and non-WG variants share a test; the motion-blocking types also count any fluid,
            // and the no-leaves type then rejects leaves.
            boolean matches = switch (type) {
                case WORLD_SURFACE, WORLD_SURFACE_WG -> !state.isAir();
                case OCEAN_FLOOR, OCEAN_FLOOR_WG -> state.blocksMotion();
                case MOTION_BLOCKING -> state.blocksMotion() || !fluid.isEmpty();
                case MOTION_BLOCKING_NO_LEAVES -> (state.blocksMotion() || !fluid.isEmpty()) && !state.is(BlockTags.LEAVES);
            };

            if (matches) {
                // Heights are one above the matching block, in native Y: a top solid block at
                // native 63 gives 64.
                return nativeY + 1;
            }
        }

        // A column with no match, or whose every Y falls outside the band, reports the native
        // floor.
        return nativeMinY;
    }

    @Override
    public void playSound(Player player, BlockPos blockPos, SoundEvent soundEvent, SoundSource soundSource, float volume, float pitch) {
        delegate.playSound(player, translate(blockPos), soundEvent, soundSource, volume, pitch);
    }

    @Override
    public void addParticle(ParticleOptions particleOptions, double x, double y, double z, double xd, double yd, double zd) {
        // Particle and game-event Ys go through toDelegateY, so they are shifted without any range
        // check.
        delegate.addParticle(particleOptions, x, toDelegateY(y), z, xd, yd, zd);
    }

    @Override
    public void levelEvent(Player player, int type, BlockPos blockPos, int data) {
        delegate.levelEvent(player, type, translate(blockPos), data);
    }

    @Override
    public void gameEvent(Holder<GameEvent> holder, Vec3 vec3, GameEvent.Context context) {
        double translatedY = toDelegateY(vec3.y);
        delegate.gameEvent(holder, new Vec3(vec3.x, translatedY, vec3.z), context);
    }

    @Override
    public DimensionType dimensionType() {
        return delegate.dimensionType();
    }

    /**
     * Goes through getBlockState, so unaddressable positions are tested against air.
     */
    public boolean isStateAtPosition(BlockPos blockPos, Predicate<BlockState> predicate) {
        return predicate.test(getBlockState(blockPos));
    }

    public boolean isFluidAtPosition(BlockPos blockPos, Predicate<FluidState> predicate) {
        return predicate.test(getFluidState(blockPos));
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> entityTypeTest, AABB box, Predicate<? super T> predicate) {
        // Only the search box is shifted; the returned entities are not shifted back.
        return delegate.getEntities(entityTypeTest, translate(box), predicate);
    }

    @Override
    public List<Entity> getEntities(Entity entity, AABB box, Predicate<? super Entity> predicate) {
        return delegate.getEntities(entity, translate(box), predicate);
    }

    @Override
    public List<? extends Player> players() {
        return delegate.players();
    }

    /**
     * Build floor and height are native values, so callers iterate the native range and rely on
     * translation for each access.
     */
    public int getMinBuildHeight() {
        return nativeMinY;
    }

    public int getHeight() {
        return nativeHeight;
    }

    @Override
    public long nextSubTickCount() {
        return delegate.nextSubTickCount();
    }
}
