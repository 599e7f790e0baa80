// Stand-in for the host's net.minecraft.server.Main: loads the mod, runs a world of three levels with one player
// at 20 ticks a second and runs each console line as that player's command, with operator rights as in single player.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.BiomeGenerationSettings;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.biome.MobSpawnSettings;
import net.minecraft.world.level.biome.MultiNoiseBiomeSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.NoiseBasedChunkGenerator;
import net.minecraft.world.level.levelgen.NoiseGeneratorSettings;
import net.minecraft.world.level.levelgen.NoiseRouter;
import net.minecraft.world.level.levelgen.NoiseSettings;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.WorldOptions;
import net.minecraft.world.level.storage.PrimaryLevelData;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.PlayerTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

public final class Main {
    private static final int OPERATOR = 4;
    private static final long TICK_NANOS = 50_000_000L;

    private Main() {
    }

    /** The game folder is the working directory; the world lives in its world/ folder. */
    public static void main(String[] args) throws InterruptedException {
        Path gameDir = Path.of("").toAbsolutePath();
        // The args are ignored here, whereas the real server's main parses command-line options
        // such as the world name before it starts.
        ModLoader.load(Dist.DEDICATED_SERVER, gameDir);
        MinecraftServer server = start(gameDir);
        BlockingQueue<String> console = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readConsole(console), "Console");
        reader.setDaemon(true);
        reader.start();
        System.out.println("Done. Type a command (e.g. tectoniclayers status) or stop.");
        long nextTick = System.nanoTime();
        while (true) {
            tick(server);
            for (String line; (line = console.poll()) != null; ) {
                if (line.isBlank()) {
                    continue;
                }
                if (line.trim().equals("stop")) {
                    stop(server);
                    return;
                }
                runCommand(server, line);
            }
            nextTick += TICK_NANOS;
            Thread.sleep(Math.max(0L, (nextTick - System.nanoTime()) / 1_000_000L));
        }
    }

    private static void readConsole(BlockingQueue<String> console) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                console.add(line);
            }
        } catch (IOException ignored) {
            // The console closed: the server stops as on end of input.
        }
        console.add("stop");
    }

    /**
     * Creates the world (Overworld, Nether and End), posts the server's start events in order,
     * registers the commands and lets the player join at spawn.
     */
    public static MinecraftServer start(Path gameDir) {
        Path worldFolder = gameDir.resolve("world");
        MappedRegistry<Biome> biomes = new MappedRegistry<>(Registries.BIOME);
        MappedRegistry<NoiseGeneratorSettings> settings = new MappedRegistry<>(Registries.NOISE_SETTINGS);
        MappedRegistry<LevelStem> stems = new MappedRegistry<>(Registries.LEVEL_STEM);
        stems.register(LevelStem.OVERWORLD, stem(DimensionType.overworld(), biome(biomes, "plains"),
                settings.register(NoiseGeneratorSettings.OVERWORLD, settings(-64, 384, 63, Blocks.STONE, Blocks.WATER))));
        stems.register(LevelStem.NETHER, stem(DimensionType.nether(), biome(biomes, "nether_wastes"),
                settings.register(NoiseGeneratorSettings.NETHER, settings(0, 128, 32, Blocks.NETHERRACK, Blocks.LAVA))));
        stems.register(LevelStem.END, stem(DimensionType.end(), biome(biomes, "the_end"),
                settings.register(NoiseGeneratorSettings.END, settings(0, 128, 0, Blocks.END_STONE, Blocks.AIR))));
        RegistryAccess registries = new RegistryAccess.ImmutableRegistryAccess(List.of(biomes, settings, stems,
                new MappedRegistry<>(Registries.NOISE), new MappedRegistry<>(Registries.PLACED_FEATURE),
                new MappedRegistry<>(Registries.STRUCTURE), new MappedRegistry<>(Registries.STRUCTURE_SET)));
        long seed = seed(worldFolder);
        MinecraftServer server = new MinecraftServer(registries, new PrimaryLevelData(new WorldOptions(seed, true)), worldFolder);

        // ServerStartingEvent is never posted, and RegisterCommandsEvent comes after
        // ServerStartedEvent; NeoForge posts the starting event between about-to-start and
        // started, and registers commands while the server's resources load, before these events.
        post(new ServerAboutToStartEvent(server));
        for (Map.Entry<ResourceKey<LevelStem>, LevelStem> entry : stems.entrySet()) {
            LevelStem stem = entry.getValue();
            NoiseBasedChunkGenerator generator = (NoiseBasedChunkGenerator) stem.generator();
            RandomState randomState = RandomState.create(generator.generatorSettings().value(),
                    registries.lookupOrThrow(Registries.NOISE), seed);
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.DIMENSION, entry.getKey().location()),
                    stem.type().value(), generator, randomState));
        }
        post(new ServerStartedEvent(server));
        post(new RegisterCommandsEvent(server.getCommands().getDispatcher()));
        ServerLevel overworld = server.overworld();
        // The player joins without a PlayerLoggedInEvent, which NeoForge posts when a player logs
        // in.
        overworld.addNewPlayer(new ServerPlayer(server, overworld,
                new Player.GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player")));
        return server;
    }

    /** One server tick: the levels tick, then each player's and the server's end-of-tick events are posted. */
    public static void tick(MinecraftServer server) {
        server.tickServer(() -> true);
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            post(new PlayerTickEvent.Post(player));
        }
        // This loop posts the Post events and no Pre events; in NeoForge the server posts both Pre
        // and Post tick events itself on each tick.
        post(new ServerTickEvent.Post(() -> true, server));
    }

    /** Runs a typed line as the player's command; the returned source holds (and printed) what the command said. */
    public static CommandSourceStack runCommand(MinecraftServer server, String line) {
        ServerPlayer player = server.getPlayerList().getPlayers().get(0);
        CommandSourceStack source = new CommandSourceStack(player, player.position(), player.serverLevel(), OPERATOR,
                server, player.getScoreboardName());
        server.getCommands().performPrefixedCommand(source, line);
        return source;
    }

    public static void stop(MinecraftServer server) {
        // ServerStoppedEvent is not posted after saving, unlike NeoForge, which posts it once the
        // server has shut down.
        post(new ServerStoppingEvent(server));
        server.saveEverything(false, true, true);
    }

    private static <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    /** The world's seed is kept in world/level.dat; a new world gets a random one. */
    private static long seed(Path worldFolder) {
        Path levelDat = worldFolder.resolve("level.dat");
        try {
            if (Files.exists(levelDat)) {
                // Only a top-level Seed long is kept here, whereas the real level.dat nests the
                // seed in its Data compound with the world's other settings.
                return NbtIo.readCompressed(levelDat).getLong("Seed");
            }
            long seed = new java.util.Random().nextLong();
            CompoundTag tag = new CompoundTag();
            tag.putLong("Seed", seed);
            Files.createDirectories(worldFolder);
            NbtIo.writeCompressed(tag, levelDat);
            return seed;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static LevelStem stem(DimensionType type, MultiNoiseBiomeSource biomeSource, Holder<NoiseGeneratorSettings> settings) {
        return new LevelStem(Holder.direct(type), new NoiseBasedChunkGenerator(biomeSource, settings));
    }

    private static MultiNoiseBiomeSource biome(MappedRegistry<Biome> biomes, String name) {
        Holder<Biome> biome = biomes.register(ResourceLocation.withDefaultNamespace(name),
                new Biome(MobSpawnSettings.EMPTY, BiomeGenerationSettings.EMPTY, null));
        return new MultiNoiseBiomeSource(Map.of(new Climate.ParameterPoint(0, 0, 0, 0, 0, 0), biome));
    }

    /** Flat noise settings: every density function is zero, since no terrain is generated here. */
    private static NoiseGeneratorSettings settings(int minY, int height, int seaLevel,
                                                   net.minecraft.world.level.block.Block block,
                                                   net.minecraft.world.level.block.Block fluid) {
        DensityFunction zero = DensityFunctions.zero();
        NoiseRouter router = new NoiseRouter(zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero, zero,
                zero, zero, zero);
        BlockState defaultBlock = block.defaultBlockState();
        return new NoiseGeneratorSettings(new NoiseSettings(minY, height), defaultBlock, fluid.defaultBlockState(),
                router, null, Collections.emptyList(), seaLevel, false, true, true, false);
    }
}
