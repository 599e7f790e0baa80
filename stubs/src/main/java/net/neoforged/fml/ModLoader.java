// Stand-in for the host's mod loading (FML): finds the mod on the class path, constructs it and hands it its events.
package net.neoforged.fml;

import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.toml.TomlParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.Constructor;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final String MODS_TOML = "META-INF/neoforge.mods.toml";
    /** The stand-in host is compiled next to the mod; its packages are not part of the mod file. */
    private static final List<String> HOST_PACKAGES = List.of("net/minecraft/", "net/neoforged/", "com/mojang/");

    private ModLoader() {
    }

    /**
     * Loads the mod of the class path for one side, with its folders under gameDir: constructs the
     * {@code @Mod} class, registers its {@code @EventBusSubscriber} classes for that side, posts
     * RegisterEvent for the built-in registries and then loads its configs.
     */
    public static ModContainer load(Dist dist, Path gameDir) {
        FMLEnvironment.dist = dist;
        FMLPaths.setGameDir(gameDir);
        try {
            URL toml = ModLoader.class.getClassLoader().getResource(MODS_TOML);
            Path root = Path.of(toml.toURI()).getParent().getParent();
            String modId;
            try (Reader reader = new InputStreamReader(toml.openStream(), StandardCharsets.UTF_8)) {
                List<Config> mods = new TomlParser().parse(reader).get("mods");
                // Only the first mods entry of neoforge.mods.toml is read, so a second mod
                // declared in the same file is never loaded; FML loads every entry the file lists.
                modId = mods.get(0).get("modId");
            }
            ModContainer container = new ModContainer(modId);
            List<Class<?>> subscribers = new ArrayList<>();
            Class<?> modClass = null;
            for (Class<?> type : modClasses(root)) {
                Mod mod = type.getAnnotation(Mod.class);
                // The dist of @Mod is not checked here, and if several classes name the same mod
                // id, the last one walked wins; FML constructs only the @Mod classes whose dist
                // includes the running side.
                if (mod != null && mod.value().equals(modId)) {
                    modClass = type;
                }
                EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
                if (subscriber != null && Arrays.asList(subscriber.value()).contains(dist)
                        && (subscriber.modid().isEmpty() || subscriber.modid().equals(modId))) {
                    subscribers.add(type);
                }
            }
            if (modClass == null) {
                throw new IllegalStateException("No @Mod class for " + modId + " under " + root);
            }
            construct(modClass, container, dist);
            for (Class<?> subscriber : subscribers) {
                boolean modBus = subscriber.getAnnotation(EventBusSubscriber.class).bus() == EventBusSubscriber.Bus.MOD;
                (modBus ? container.getEventBus() : NeoForge.EVENT_BUS).register(subscriber);
            }
            for (Registry<?> registry : BuiltInRegistries.REGISTRIES) {
                container.getEventBus().post(new RegisterEvent(registryKey(registry),
                        (id, value) -> register(registry, id, value)));
            }
            container.loadConfigs();
            return container;
        } catch (IOException | URISyntaxException | ReflectiveOperationException e) {
            throw new IllegalStateException("Could not load the mod", e);
        }
    }

    private static List<Class<?>> modClasses(Path root) throws IOException, ClassNotFoundException {
        List<Class<?>> types = new ArrayList<>();
        try (Stream<Path> files = Files.walk(root)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                String name = root.relativize(file).toString().replace('\\', '/');
                if (name.endsWith(".class") && HOST_PACKAGES.stream().noneMatch(name::startsWith)) {
                    String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
                    types.add(Class.forName(className, false, ModLoader.class.getClassLoader()));
                }
            }
        }
        return types;
    }

    /** FML hands the constructor any of the mod bus, the container and the side, by type. */
    private static void construct(Class<?> modClass, ModContainer container, Dist dist) throws ReflectiveOperationException {
        // Only the first public constructor is used, and any parameter type other than IEventBus
        // or Dist receives the container; FML instead rejects constructor parameter types it does
        // not support.
        Constructor<?> constructor = modClass.getConstructors()[0];
        Object[] args = Arrays.stream(constructor.getParameterTypes())
                .map(type -> type == IEventBus.class ? container.getEventBus() : type == Dist.class ? dist : container)
                .toArray();
        constructor.newInstance(args);
    }

    @SuppressWarnings("unchecked")
    private static ResourceKey<? extends Registry<?>> registryKey(Registry<?> registry) {
        return (ResourceKey<? extends Registry<?>>) registry.key();
    }

    @SuppressWarnings("unchecked")
    private static <T> void register(Registry<T> registry, net.minecraft.resources.ResourceLocation id, Object value) {
        ((MappedRegistry<T>) registry).register(id, (T) value);
    }
}
