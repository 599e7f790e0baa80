// Stand-in for the host's net.minecraft.server.level.WorldGenRegion (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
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
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.ticks.LevelTickAccess;

/**
 * The part of a server level that one chunk's generation step may touch: reads and writes go to
 * the level, and writes are accepted only within writeRadius chunks of the center chunk.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkAccess center;
    private final int writeRadius;
    private Supplier<String> currentlyGenerating;

    public WorldGenRegion(ServerLevel level, ChunkAccess center, int writeRadius) {
        this.level = level;
        this.center = center;
        this.writeRadius = writeRadius;
    }

    public ChunkPos getCenter() {
        return center.getPos();
    }

    @Override
    public long getSeed() {
        return level.getSeed();
    }

    @Override
    public boolean ensureCanWrite(BlockPos pos) {
        ChunkPos at = getCenter();
        int dx = Math.abs((pos.getX() >> 4) - at.x);
        int dz = Math.abs((pos.getZ() >> 4) - at.z);
        return dx <= writeRadius && dz <= writeRadius && !isOutsideBuildHeight(pos.getY());
    }

    @Override
    public void setCurrentlyGenerating(Supplier<String> supplier) {
        this.currentlyGenerating = supplier;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public MinecraftServer getServer() {
        return level.getServer();
    }

    @Override
    public RegistryAccess registryAccess() {
        return level.registryAccess();
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return level.enabledFeatures();
    }

    @Override
    public LevelData getLevelData() {
        return level.getLevelData();
    }

    @Override
    public DimensionType dimensionType() {
        return level.dimensionType();
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public RandomSource getRandom() {
        // Gives the level's random, while the public class keeps its own random, derived from the
        // world's random state at the center chunk.
        return level.getRandom();
    }

    @Override
    public long nextSubTickCount() {
        return level.nextSubTickCount();
    }

    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return level.getCurrentDifficultyAt(pos);
    }

    @Override
    public ChunkSource getChunkSource() {
        return level.getChunkSource();
    }

    @Override
    public int getMinBuildHeight() {
        return level.getMinBuildHeight();
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    /**
     * Reads from the level for any chunk, while the public WorldGenRegion serves only the chunks
     * held in its region and throws for any other.
     */
    @Override
    public ChunkAccess getChunk(int x, int z) {
        return level.getChunk(x, z);
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return level.getChunk(x, z, status, create);
    }

    @Override
    public boolean hasChunk(int x, int z) {
        return level.hasChunk(x, z);
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        return level.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return level.getFluidState(pos);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        return level.getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        // Sends in-range writes straight to the level, while the public class writes into the
        // region's own chunks.
        return ensureCanWrite(pos) && level.setBlock(pos, state, flags, recursionLeft);
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        return ensureCanWrite(pos) && level.removeBlock(pos, isMoving);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropResources, Entity entity, int recursionLeft) {
        return ensureCanWrite(pos) && level.destroyBlock(pos, dropResources, entity, recursionLeft);
    }

    @Override
    public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
        return predicate.test(getBlockState(pos));
    }

    @Override
    public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
        return predicate.test(getFluidState(pos));
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        return level.getHeight(type, x, z);
    }

    @Override
    public int getSeaLevel() {
        return level.getSeaLevel();
    }

    @Override
    public int getSkyDarken() {
        return level.getSkyDarken();
    }

    @Override
    public float getShade(Direction direction, boolean shaded) {
        return level.getShade(direction, shaded);
    }

    @Override
    public LevelLightEngine getLightEngine() {
        return level.getLightEngine();
    }

    @Override
    public WorldBorder getWorldBorder() {
        return level.getWorldBorder();
    }

    @Override
    public BiomeManager getBiomeManager() {
        return level.getBiomeManager();
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return level.getUncachedNoiseBiome(quartX, quartY, quartZ);
    }

    @Override
    public LevelTickAccess<Block> getBlockTicks() {
        return level.getBlockTicks();
    }

    @Override
    public LevelTickAccess<Fluid> getFluidTicks() {
        return level.getFluidTicks();
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        // Adds the entity to the level at once, while the public class adds it to the chunk being
        // generated.
        return level.addFreshEntity(entity);
    }

    @Override
    public List<Player> players() {
        // Copies the level's players, while the public WorldGenRegion gives an empty list, so
        // getNearestPlayer above finds real players here.
        return new ArrayList<>(level.players());
    }

    @Override
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        return level.getNearestPlayer(x, y, z, distance, predicate);
    }

    @Override
    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        // Searches the level, while both public getEntities methods return an empty list during
        // generation.
        return level.getEntities(test, box, predicate);
    }

    @Override
    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        return level.getEntities(except, box, predicate);
    }

    @Override
    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    @Override
    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    @Override
    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }
}
