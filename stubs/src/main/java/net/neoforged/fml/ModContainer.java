// Stand-in for the host's net.neoforged.fml.ModContainer (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModContainer {
    private final String modId;
    private final IEventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();
    private final Map<Class<?>, Supplier<?>> extensions = new HashMap<>();

    /** A container with a fresh mod bus that only takes mod-bus events. */
    public ModContainer(String modId) {
        this(modId, BusBuilder.builder().markerType(IModBusEvent.class).build());
    }

    public ModContainer(String modId, IEventBus eventBus) {
        this.modId = modId;
        this.eventBus = eventBus;
    }

    public String getModId() {
        return modId;
    }

    public IEventBus getEventBus() {
        return eventBus;
    }

    /** Registers the spec and reads (or creates) its file at once, so its values are bound. */
    public void registerConfig(ModConfig.Type type, ModConfigSpec spec) {
        addConfig(new ModConfig(type, spec, this));
    }

    public void registerConfig(ModConfig.Type type, ModConfigSpec spec, String fileName) {
        addConfig(new ModConfig(type, spec, this, fileName));
    }

    private void addConfig(ModConfig config) {
        configs.add(config);
        config.load();
    }

    /**
     * The loader's config step, run after the mod is constructed (its listeners are on the mod
     * bus by then): every config file is read again and ModConfigEvent.Loading is posted for it.
     */
    public void loadConfigs() {
        for (ModConfig config : configs) {
            config.load();
            eventBus.post(new ModConfigEvent.Loading(config));
        }
    }

    public <T> void registerExtensionPoint(Class<T> point, Supplier<T> extension) {
        extensions.put(point, extension);
    }

    public <T> void registerExtensionPoint(Class<T> point, T extension) {
        extensions.put(point, () -> extension);
    }

    public <T> Optional<T> getCustomExtension(Class<T> point) {
        Supplier<?> supplier = extensions.get(point);
        return supplier == null ? Optional.empty() : Optional.ofNullable(point.cast(supplier.get()));
    }
}
