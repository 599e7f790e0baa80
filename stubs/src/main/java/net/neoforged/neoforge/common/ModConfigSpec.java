// Stand-in for the host's net.neoforged.neoforge.common.ModConfigSpec (Minecraft / NeoForge / Mojang library), written from how the mod calls it.
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.apache.commons.lang3.tuple.Pair;

/** Sections, comments, defaults and ranges of a TOML config; ModConfig does the file work. */
public class ModConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = List.copyOf(values);
        this.sectionComments = new LinkedHashMap<>(sectionComments);
        for (ConfigValue<?> value : this.values) {
            value.spec = this;
        }
    }

    public List<ConfigValue<?>> getValues() {
        return values;
    }

    /** Puts the default back for every missing or invalid value; true if anything changed. */
    public boolean correct(CommentedConfig config) {
        boolean changed = false;
        for (ConfigValue<?> value : values) {
            if (value.fromRaw(config.get(value.path)) == null) {
                config.set(value.path, value.defaultRaw());
                changed = true;
            }
        }
        return changed;
    }

    /** Binds every value to the (corrected) config. */
    public void acceptConfig(CommentedConfig config) {
        for (ConfigValue<?> value : values) {
            value.bind(config.get(value.path));
        }
        loaded = true;
    }

    /** The file as it is written: the spec's order, section and value comments, the config's values. */
    public CommentedConfig toFileConfig(CommentedConfig source) {
        CommentedConfig out = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            for (int depth = 1; depth < value.path.size(); depth++) {
                List<String> section = value.path.subList(0, depth);
                if (!out.contains(section)) {
                    out.set(section, out.createSubConfig());
                    String comment = sectionComments.get(section);
                    if (comment != null) {
                        out.setComment(section, comment);
                    }
                }
            }
            out.set(value.path, source.get(value.path));
            out.setComment(value.path, value.fileComment());
        }
        return out;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private String pendingComment;

        public Builder comment(String comment) {
            pendingComment = comment;
            return this;
        }

        public Builder comment(String... comment) {
            pendingComment = String.join("\n", comment);
            return this;
        }

        public Builder push(String path) {
            return push(Arrays.asList(path.split("\\.")));
        }

        public Builder push(List<String> path) {
            currentPath.addAll(path);
            if (pendingComment != null) {
                sectionComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " levels when only " + currentPath.size() + " exist");
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            return add(new ConfigValue<>(fullPath(path), defaultValue, takeComment()));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, takeComment()));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, takeComment(), min, max));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, takeComment(), min, max));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            return add(new EnumValue<>(fullPath(path), defaultValue, takeComment()));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values, sectionComments);
        }

        public <T> Pair<T, ModConfigSpec> configure(Function<Builder, T> consumer) {
            T owner = consumer.apply(this);
            return Pair.of(owner, build());
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            full.addAll(Arrays.asList(path.split("\\.")));
            return List.copyOf(full);
        }

        private String takeComment() {
            String comment = pendingComment;
            pendingComment = null;
            return comment;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> existing : values) {
                if (existing.getPath().equals(value.getPath())) {
                    throw new IllegalArgumentException("Config value defined twice: " + String.join(".", value.getPath()));
                }
            }
            values.add(value);
            return value;
        }
    }

    public static class ConfigValue<T> {
        private final List<String> path;
        private final T defaultValue;
        private final String comment;
        private ModConfigSpec spec;
        private T value;

        ConfigValue(List<String> path, T defaultValue, String comment) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.comment = comment;
        }

        /** The loaded value; the default until the config file has been read. */
        public T get() {
            // Before the file is read, this stub returns the default and never checks the loaded
            // flag, whereas NeoForge's get() throws an IllegalStateException when the config is
            // not loaded yet.
            return value != null ? value : defaultValue;
        }

        /** Changes the value in memory (the file is written again only by a correction). */
        public void set(T newValue) {
            // The next load() replaces this value through bind(), and nothing here saves it to
            // disk; in NeoForge, set() writes into the loaded config instead of a separate field.
            value = newValue;
        }

        public List<String> getPath() {
            return path;
        }

        public ModConfigSpec getSpec() {
            return spec;
        }

        /** The value read from the file, or null if it is missing or not acceptable. */
        @SuppressWarnings("unchecked")
        protected T fromRaw(Object raw) {
            return raw != null && defaultValue.getClass().isInstance(raw) ? (T) raw : null;
        }

        protected Object toRaw(T v) {
            return v;
        }

        /** Extra comment line such as the allowed range, or null. */
        protected String rangeComment() {
            return null;
        }

        Object defaultRaw() {
            return toRaw(defaultValue);
        }

        void bind(Object raw) {
            T read = fromRaw(raw);
            value = read != null ? read : defaultValue;
        }

        String fileComment() {
            String range = rangeComment();
            if (comment == null) {
                return range;
            }
            return range == null ? comment : comment + "\n" + range;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, String comment) {
            super(path, defaultValue, comment);
        }

        @Override
        protected Boolean fromRaw(Object raw) {
            return raw instanceof Boolean b ? b : null;
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        private final int min;
        private final int max;

        IntValue(List<String> path, int defaultValue, String comment, int min, int max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Integer fromRaw(Object raw) {
            if (raw instanceof Integer || raw instanceof Long) {
                long v = ((Number) raw).longValue();
                return v >= min && v <= max ? (int) v : null;
            }
            return null;
        }

        @Override
        protected String rangeComment() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        private final double min;
        private final double max;

        DoubleValue(List<String> path, double defaultValue, String comment, double min, double max) {
            super(path, defaultValue, comment);
            this.min = min;
            this.max = max;
        }

        @Override
        protected Double fromRaw(Object raw) {
            if (raw instanceof Number n) {
                double v = n.doubleValue();
                return v >= min && v <= max ? v : null;
            }
            return null;
        }

        @Override
        protected String rangeComment() {
            return "Range: " + min + " ~ " + max;
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> enumClass;

        EnumValue(List<String> path, T defaultValue, String comment) {
            super(path, defaultValue, comment);
            this.enumClass = defaultValue.getDeclaringClass();
        }

        /** Names are matched ignoring case; the file holds the exact name. */
        @Override
        protected T fromRaw(Object raw) {
            if (enumClass.isInstance(raw)) {
                return enumClass.cast(raw);
            }
            if (raw instanceof String s) {
                for (T constant : enumClass.getEnumConstants()) {
                    if (constant.name().equalsIgnoreCase(s)) {
                        return constant;
                    }
                }
            }
            return null;
        }

        @Override
        protected Object toRaw(T v) {
            return v.name();
        }

        @Override
        protected String rangeComment() {
            return "Allowed Values: " + Arrays.stream(enumClass.getEnumConstants())
                    .map(Enum::name).collect(Collectors.joining(", "));
        }
    }
}
