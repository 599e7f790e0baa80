// Stand-in for the host's net.neoforged.fml.config.ModConfig (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;

public class ModConfig {
    private final Type type;
    private final ModConfigSpec spec;
    private final ModContainer container;
    private final String fileName;

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container, String fileName) {
        this.type = type;
        this.spec = spec;
        this.container = container;
        this.fileName = fileName;
    }

    public ModConfig(Type type, ModConfigSpec spec, ModContainer container) {
        this(type, spec, container, container.getModId() + "-" + type.extension() + ".toml");
    }

    public Type getType() {
        return type;
    }

    public ModConfigSpec getSpec() {
        return spec;
    }

    public String getModId() {
        return container.getModId();
    }

    /** Every type lives under the config folder here (no per-world server configs). */
    public Path getFullPath() {
        return FMLPaths.CONFIGDIR.get().resolve(fileName);
    }

    /**
     * Reads the TOML file into the spec. A missing file is created with the defaults; missing,
     * unreadable or out-of-range values are put back to their defaults and the file is rewritten.
     */
    public void load() {
        Path path = getFullPath();
        CommentedConfig read = TomlFormat.newConfig();
        boolean rewrite = !Files.exists(path);
        if (!rewrite) {
            try (Reader reader = Files.newBufferedReader(path)) {
                read = TomlFormat.instance().createParser().parse(reader);
            } catch (IOException | ParsingException e) {
                System.err.println("[config] " + path + " is not valid TOML, recreating it: " + e.getMessage());
                read = TomlFormat.newConfig();
                rewrite = true;
            }
        }
        rewrite |= spec.correct(read);
        spec.acceptConfig(read);
        if (rewrite) {
            try {
                Files.createDirectories(path.getParent());
                TomlFormat.instance().createWriter().write(spec.toFileConfig(read), path, WritingMode.REPLACE);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }

    public enum Type {
        COMMON;

        public String extension() {
            return name().toLowerCase(Locale.ROOT);
        }
    }
}
