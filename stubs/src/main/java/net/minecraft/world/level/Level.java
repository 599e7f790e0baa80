// Stand-in for the host's net.minecraft.world.level.Level (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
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
import net.minecraft.world.ticks.LevelTicks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

/**
 * A level keeps its blocks in chunk views (sections of block states, default air), its entities
 * and players in lists, and its clock. Bounds come from the (mutable) DimensionType.
 */
public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));

    public final boolean isClientSide;
    public final RandomSource random;
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final RegistryAccess registryAccess;
    private final LevelData levelData;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Entity> entities = new ArrayList<>();
    protected final List<Player> players = new ArrayList<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    private final LevelTicks<Block> blockTicks = new LevelTicks<>(this::getGameTime);
    private final LevelTicks<Fluid> fluidTicks = new LevelTicks<>(this::getGameTime);
    private final BiomeManager biomeManager;
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override
        public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
            // The status is ignored, so any stored chunk counts as ready. With create set, this
            // makes an empty all-air view instead of loading or generating a chunk as Minecraft
            // does.
            return create ? Level.this.getChunk(x, z) : getChunkIfLoaded(x, z);
        }

        @Override
        public LevelChunk getChunkNow(int x, int z) {
            return getChunkIfLoaded(x, z);
        }

        @Override
        public LevelLightEngine getLightEngine() {
            return lightEngine;
        }
    };
    private long gameTime;
    private long subTickCount;

    protected Level(ResourceKey<Level> dimension, DimensionType dimensionType, RegistryAccess registryAccess,
                    LevelData levelData, boolean isClientSide, long seed) {
        this.dimension = dimension;
        this.dimensionType = dimensionType;
        this.registryAccess = registryAccess;
        this.levelData = levelData;
        this.isClientSide = isClientSide;
        // Seeded from the level seed, so runs repeat. Minecraft's Level creates its random
        // unseeded.
        this.random = RandomSource.create(seed);
        this.biomeManager = new BiomeManager((x, y, z) -> getNoiseBiome(x, y, z), seed);
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    public DimensionType dimensionType() {
        return dimensionType;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    public LevelData getLevelData() {
        return levelData;
    }

    /** The server running this level; none for a level that is not a server's. */
    public MinecraftServer getServer() {
        return null;
    }

    /** The level's own chunks, seen as a chunk source. */
    public ChunkSource getChunkSource() {
        return chunkSource;
    }

    public boolean isClientSide() {
        return isClientSide;
    }

    public RandomSource getRandom() {
        return random;
    }

    public long getGameTime() {
        return gameTime;
    }

    /** One game tick: the clock advances and removed entities are dropped. */
    public void tick() {
        gameTime++;
        for (Entity entity : new ArrayList<>(entities)) {
            if (!entity.isRemoved()) {
                entity.tick();
            }
        }
        for (Entity entity : new ArrayList<>(entities)) {
            if (entity.isRemoved()) {
                removeEntity(entity);
            }
        }
    }

    public long nextSubTickCount() {
        return subTickCount++;
    }

    @Override
    public int getMinBuildHeight() {
        return dimensionType.minY();
    }

    @Override
    public int getHeight() {
        return dimensionType.height();
    }

    public int getSeaLevel() {
        return 63;
    }

    public BlockPos getSharedSpawnPos() {
        return levelData.getSpawnPos();
    }

    public WorldBorder getWorldBorder() {
        return worldBorder;
    }

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    public int getSkyDarken() {
        // Fixed at zero, so the sky never darkens. Minecraft's Level updates this value from the
        // time of day and the weather.
        return 0;
    }

    public float getShade(Direction direction, boolean shaded) {
        return 1.0F;
    }

    // ---- chunks and blocks

    public boolean hasChunk(int x, int z) {
        return chunks.containsKey(ChunkPos.asLong(x, z));
    }

    /** Loaded chunk or null; never creates one. */
    public LevelChunk getChunkIfLoaded(int x, int z) {
        return chunks.get(ChunkPos.asLong(x, z));
    }

    /** The chunk view at x/z, created empty (all air) when it is not there yet. */
    public LevelChunk getChunk(int x, int z) {
        return chunks.computeIfAbsent(ChunkPos.asLong(x, z), key -> new LevelChunk(this, new ChunkPos(x, z)));
    }

    public LevelChunk getChunk(BlockPos pos) {
        return getChunk(pos.getX() >> 4, pos.getZ() >> 4);
    }

    public boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // Above or below the build range this gives plain air, where Minecraft gives void air. An
        // unloaded chunk also reads as air rather than being loaded.
        if (isOutsideBuildHeight(pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        LevelChunk chunk = getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? Blocks.AIR.defaultBlockState() : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    public boolean isStateAtPosition(BlockPos pos, Predicate<BlockState> predicate) {
        return predicate.test(getBlockState(pos));
    }

    public boolean isFluidAtPosition(BlockPos pos, Predicate<FluidState> predicate) {
        return predicate.test(getFluidState(pos));
    }

    /** Flags are accepted but only the write itself is simulated (no neighbour updates). */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        if (isOutsideBuildHeight(pos)) {
            return false;
        }
        getChunk(pos).setBlockState(pos, state, false);
        // Returns true even when the state did not change. Minecraft returns false when the new
        // state equals the old one.
        return true;
    }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, 512);
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, 3);
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always leaves air and ignores isMoving. Minecraft puts back the block of the fluid at
        // that spot, so a waterlogged block leaves water there.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Turns the block to air; drops are not simulated. False when it already was air. */
    public boolean destroyBlock(BlockPos pos, boolean dropResources, Entity entity, int recursionLeft) {
        if (getBlockState(pos).isAir()) {
            return false;
        }
        // Leaves air even where a fluid was. Minecraft puts the fluid's own block back and plays
        // the break effect.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), 3, recursionLeft);
    }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) {
        // An unloaded chunk gives null here instead of being loaded as in Minecraft.
        LevelChunk chunk = getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    public void removeBlockEntity(BlockPos pos) {
        LevelChunk chunk = getChunkIfLoaded(pos.getX() >> 4, pos.getZ() >> 4);
        if (chunk != null) {
            chunk.removeBlockEntity(pos);
        }
    }

    /** Y just above the highest block matching the heightmap type, or the level floor. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = getChunkIfLoaded(x >> 4, z >> 4);
        return chunk == null ? getMinBuildHeight() : chunk.getHeight(type, x & 15, z & 15) + 1;
    }

    public static boolean matchesHeightmap(Heightmap.Types type, BlockState state) {
        boolean motion = state.blocksMotion() || !state.getFluidState().isEmpty();
        switch (type) {
            case WORLD_SURFACE, WORLD_SURFACE_WG:
                return !state.isAir();
            case OCEAN_FLOOR, OCEAN_FLOOR_WG:
                return state.blocksMotion();
            case MOTION_BLOCKING:
                return motion;
            default:
                return motion && !state.is(BlockTags.LEAVES);
        }
    }

    // ---- biomes

    public BiomeManager getBiomeManager() {
        return biomeManager;
    }

    /** Biome at quart coordinates, read from the chunk (filled from the generator on demand). */
    public Holder<Biome> getNoiseBiome(int quartX, int quartY, int quartZ) {
        // Reading a biome adds an empty chunk view when none is stored. Minecraft reads without
        // creating a chunk and falls back to the uncached biome.
        return getChunk(quartX >> 2, quartZ >> 2).getNoiseBiome(quartX, quartY, quartZ);
    }

    /** Biome from the level's generator; a level without one has no biomes (null). */
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        return null;
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        return getNoiseBiome(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
    }

    // ---- ticks

    public LevelTickAccess<Block> getBlockTicks() {
        return blockTicks;
    }

    public LevelTickAccess<Fluid> getFluidTicks() {
        return fluidTicks;
    }

    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        fluidTicks.schedule(pos, fluid, delay);
    }

    // ---- entities and players

    /** NeoForge's hook: EntityJoinLevelEvent is posted first, and a cancelled join adds nothing. */
    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) {
            return false;
        }
        if (entity instanceof Player player) {
            if (!players.contains(player)) {
                players.add(player);
            }
        }
        if (!entities.contains(entity)) {
            // Adding the same entity a second time still returns true, whereas Minecraft's server
            // level refuses a duplicate.
            entities.add(entity);
        }
        return true;
    }

    /** Takes the entity out of this level's lists (used when it changes level). */
    public void removeEntity(Entity entity) {
        if (entities.remove(entity)) {
            NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
        }
        if (entity instanceof Player player) {
            players.remove(player);
        }
    }

    public List<Entity> getAllEntities() {
        List<Entity> live = new ArrayList<>();
        for (Entity entity : entities) {
            if (!entity.isRemoved()) {
                live.add(entity);
            }
        }
        return live;
    }

    public List<? extends Player> players() {
        return players;
    }

    // The entity's position must lie inside the box (edges included).
    private static boolean inBox(Entity entity, AABB box) {
        double x = entity.getX();
        double y = entity.getY();
        double z = entity.getZ();
        // Only the entity's position is tested. Minecraft's entity queries instead test whether
        // the entity's bounding box intersects the box.
        return x >= box.minX && x <= box.maxX && y >= box.minY && y <= box.maxY && z >= box.minZ && z <= box.maxZ;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> predicate) {
        List<Entity> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            if (entity != except && inBox(entity, box) && (predicate == null || predicate.test(entity))) {
                found.add(entity);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> predicate) {
        return collect(test::tryCast, box, predicate);
    }

    @SuppressWarnings("unchecked")
    public <T extends Entity> List<T> getEntities(EntityType<T> type, AABB box, Predicate<? super T> predicate) {
        return collect(entity -> entity.getType() == type ? (T) entity : null, box, predicate);
    }

    private <T extends Entity> List<T> collect(Function<Entity, T> cast, AABB box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (Entity entity : getAllEntities()) {
            T typed = cast.apply(entity);
            if (typed != null && inBox(entity, box) && (predicate == null || predicate.test(typed))) {
                found.add(typed);
            }
        }
        return found;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> predicate) {
        return getEntities(EntityTypeTest.forClass(type), box, predicate);
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        return getEntitiesOfClass(type, box, null);
    }

    /** Nearest live player within distance (a negative distance means any) that passes the predicate. */
    public Player getNearestPlayer(double x, double y, double z, double distance, Predicate<Entity> predicate) {
        Player nearest = null;
        double best = -1.0;
        for (Player player : players()) {
            if (player.isRemoved() || (predicate != null && !predicate.test(player))) {
                continue;
            }
            double dx = player.getX() - x;
            double dy = player.getY() - y;
            double dz = player.getZ() - z;
            double d = dx * dx + dy * dy + dz * dz;
            if ((distance < 0.0 || d < distance * distance) && (best < 0.0 || d < best)) {
                best = d;
                nearest = player;
            }
        }
        return nearest;
    }

    // ---- effects: sounds, particles, events and explosions do nothing here

    public void playSound(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double xd, double yd, double zd) {
    }

    public void levelEvent(Player player, int type, BlockPos pos, int data) {
    }

    public void levelEvent(int type, BlockPos pos, int data) {
        levelEvent(null, type, pos, data);
    }

    public void gameEvent(Holder<GameEvent> event, Vec3 pos, GameEvent.Context context) {
    }

    public void explode(Entity source, double x, double y, double z, float radius, boolean fire, ExplosionInteraction interaction) {
    }

    public enum ExplosionInteraction {
        NONE,
        BLOCK,
        MOB,
        TNT,
        TRIGGER
    }
}
