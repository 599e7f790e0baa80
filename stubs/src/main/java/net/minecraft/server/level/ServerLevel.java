// Stand-in for the host's net.minecraft.server.level.ServerLevel (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.flag.FeatureFlagSet;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.storage.DimensionDataStorage;

/** A level of a running server: it belongs to the server and has its generator, seed and saved data. */
public class ServerLevel extends Level implements WorldGenLevel {
    private final MinecraftServer server;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final long seed;

    /** randomState may be null when the generator has none; biomes then come without a sampler. */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, DimensionType dimensionType,
                       ChunkGenerator generator, RandomState randomState) {
        super(dimension, dimensionType, server.registryAccess(), server.getWorldData().overworldData(), false,
                server.getWorldData().worldGenOptions().seed());
        this.server = server;
        this.seed = server.getWorldData().worldGenOptions().seed();
        this.chunkSource = new ServerChunkCache(this, generator, randomState);
        this.dataStorage = new DimensionDataStorage(server.getLevelFolder(dimension).resolve("data"), server.registryAccess());
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    @SuppressWarnings("unchecked")
    @Override
    public ServerLevel getLevel() {
        return this;
    }

    @Override
    public ServerChunkCache getChunkSource() {
        return chunkSource;
    }

    public DimensionDataStorage getDataStorage() {
        return dataStorage;
    }

    @Override
    public long getSeed() {
        return seed;
    }

    @Override
    public FeatureFlagSet enabledFeatures() {
        return server.getWorldData().enabledFeatures();
    }

    // Normal difficulty on a fresh world with no regional bonus: 0.75 * 2.
    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(1.5F);
    }

    @Override
    public int getSeaLevel() {
        return chunkSource.getGenerator().getSeaLevel();
    }

    @Override
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean create) {
        return chunkSource.getChunk(x, z, status, create);
    }

    @Override
    public Holder<Biome> getUncachedNoiseBiome(int quartX, int quartY, int quartZ) {
        RandomState randomState = chunkSource.randomState();
        return chunkSource.getGenerator().getBiomeSource()
                .getNoiseBiome(quartX, quartY, quartZ, randomState == null ? null : randomState.sampler());
    }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> result = new ArrayList<>();
        for (Player player : players) {
            if (player instanceof ServerPlayer serverPlayer && !serverPlayer.isRemoved()) {
                result.add(serverPlayer);
            }
        }
        return result;
    }

    public void addNewPlayer(ServerPlayer player) {
        addFreshEntity(player);
    }

    /** Particles are not shown here; the count sent is 0. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xd, double yd, double zd, double speed) {
        // The real method returns how many players the particles were sent to, not a fixed 0.
        return 0;
    }

    /** Writes the level's dirty saved data. */
    public void save() {
        dataStorage.save();
    }

    @Override
    public String toString() {
        return "ServerLevel[" + dimension().location() + "]";
    }
}
