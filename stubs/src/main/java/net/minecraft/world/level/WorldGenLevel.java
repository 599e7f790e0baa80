// Stand-in for the host's net.minecraft.world.level.WorldGenLevel (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level;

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
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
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

/** The level view that world generation writes through (a whole level or a generation region). */
public interface WorldGenLevel extends BlockGetter {
    /**
     * Declares each listed method as its own abstract method on top of BlockGetter, unlike the
     * game, where WorldGenLevel extends ServerLevelAccessor and inherits most of these methods
     * through that chain. The defaults for ensureCanWrite and setCurrentlyGenerating behave as the
     * game's do: they allow every write and ignore the supplier.
     */
    long getSeed();

    default boolean ensureCanWrite(BlockPos pos) {
        return true;
    }

    default void setCurrentlyGenerating(Supplier<String> supplier) {
    }

    /**
     * The server level behind this view. Generic (the host returns ServerLevel) so that the mod's
     * "getLevel() instanceof ServerLevel sl" tests stay legal under Java 17, which rejects a
     * pattern the expression type already satisfies; implementers still return ServerLevel.
     */
    <L extends Level> L getLevel();

    MinecraftServer getServer();

    RegistryAccess registryAccess();

    FeatureFlagSet enabledFeatures();

    LevelData getLevelData();

    DimensionType dimensionType();

    boolean isClientSide();

    RandomSource getRandom();

    long nextSubTickCount();

    DifficultyInstance getCurrentDifficultyAt(BlockPos pos);

    ChunkSource getChunkSource();

    ChunkAccess getChunk(int x, int z);

    ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create);

    boolean hasChunk(int x, int z);

    boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft);

    boolean removeBlock(BlockPos pos, boolean isMoving);

    boolean destroyBlock(BlockPos pos, boolean dropResources, Entity entity, int recursionLeft);

    boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate);

    boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate);

    int getHeight(Heightmap.Types type, int x, int z);

    int getSeaLevel();

    int getSkyDarken();

    float getShade(Direction direction, boolean shaded);

    LevelLightEngine getLightEngine();

    WorldBorder getWorldBorder();

    BiomeManager getBiomeManager();

    Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ);

    LevelTickAccess<Block> getBlockTicks();

    LevelTickAccess<Fluid> getFluidTicks();

    boolean addFreshEntity(Entity entity);

    List<? extends Player> players();

    Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate);

    <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate);

    List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate);

    void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch);

    void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd);

    void levelEvent(Player player, int type, BlockPos pos, int data);

    void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context);
}
