// Stand-in for NeoForge's ModConfigSpec: the members the mod calls, not the real class.
package net.neoforged.neoforge.common;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import net.neoforged.fml.config.IConfigSpec;

/**
 * A fixed list of flat TOML keys with defaults. Values answer their default until the host binds the
 * spec to its file (standin.Configs.register).
 */
public final class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private Path file;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = List.copyOf(values);
    }

    /**
     * Host hook: binds this spec to the file and reads it if it exists. A value that is missing, of
     * the wrong type, out of range or rejected by its validator takes its default, and the file is
     * written back when it is new or one was replaced.
     */
    public void load(Path file) {
        this.file = file;
        boolean write = !Files.exists(file);
        if (!write) {
            CommentedConfig read;
            try (Reader reader = Files.newBufferedReader(file)) {
                read = new TomlParser().parse(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (ConfigValue<?> value : values) {
                write |= !value.load(read.<Object>get(List.of(value.key)));
            }
        }
        if (write) {
            save();
        }
    }

    /** Writes every value of this spec to its file, each comment as '#' lines above its key. */
    public void save() {
        if (file == null) {
            throw new IllegalStateException("config spec saved before it was registered");
        }
        CommentedConfig config = TomlFormat.newConfig(LinkedHashMap::new);
        for (ConfigValue<?> value : values) {
            List<String> path = List.of(value.key);
            config.set(path, value.stored());
            if (value.comment != null) {
                config.setComment(path, value.comment);
            }
        }
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
            try (Writer writer = Files.newBufferedWriter(file)) {
                new TomlWriter().write(config, writer);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private String comment;

        /** Comments the next value defined. */
        public Builder comment(String comment) {
            this.comment = comment;
            return this;
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(key, take(null), defaultValue));
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            return define(key, defaultValue, value -> true);
        }

        /** A value in the file must be of the default's class and pass the validator. */
        @SuppressWarnings("unchecked")
        public <T> ConfigValue<T> define(String key, T defaultValue, Predicate<Object> validator) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(key, take(null), defaultValue,
                    raw -> type.isInstance(raw) && validator.test(raw) ? (T) raw : null));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(key, take("Range: " + min + " ~ " + max), defaultValue,
                    raw -> raw instanceof Integer number && number >= min && number <= max ? number : null));
        }

        /** Any TOML number is taken, so "amount = 1" reads as 1.0. */
        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(key, take("Range: " + min + " ~ " + max), defaultValue,
                    raw -> raw instanceof Number number && number.doubleValue() >= min
                            && number.doubleValue() <= max ? number.doubleValue() : null));
        }

        /** Stored in the file by constant name. */
        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            E[] constants = defaultValue.getDeclaringClass().getEnumConstants();
            String names = Arrays.stream(constants).map(Enum::name).collect(Collectors.joining(", "));
            // Here a name must match the constant's case exactly, so "red" does not read as RED;
            // NeoForge's defineEnum ignores case by default.
            return add(new EnumValue<>(key, take("Allowed Values: " + names), defaultValue,
                    raw -> Arrays.stream(constants).filter(constant -> constant.name().equals(raw))
                            .findFirst().orElse(null)));
        }

        public ModConfigSpec build() {
            return new ModConfigSpec(values);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.add(value);
            return value;
        }

        /** The pending comment and the given line, each on a line of its own, or null for none. */
        private String take(String line) {
            String text = comment == null ? line : line == null ? comment : comment + "\n" + line;
            comment = null;
            return text == null ? null : " " + text.replace("\n", "\n ");
        }
    }

    public static class ConfigValue<T> {
        private final String key;
        private final String comment;
        private final T defaultValue;
        private final Function<Object, T> reader;
        private volatile T value;

        ConfigValue(String key, String comment, T defaultValue, Function<Object, T> reader) {
            this.key = key;
            this.comment = comment;
            this.defaultValue = defaultValue;
            this.reader = reader;
            this.value = defaultValue;
        }

        /** The loaded or set value; the default before the file is loaded. */
        public T get() {
            // Returns the default here when the file is not loaded yet; NeoForge's get() throws in
            // that case.
            return value;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** Changes the value in memory; the spec's save() writes it. */
        public void set(T value) {
            this.value = value;
        }

        Object stored() {
            return value;
        }

        /** Takes a value read from the file, or the default when it is missing or bad; false then. */
        private boolean load(Object raw) {
            T read = raw == null ? null : reader.apply(raw);
            value = read == null ? defaultValue : read;
            return read != null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(String key, String comment, boolean defaultValue) {
            super(key, comment, defaultValue, raw -> raw instanceof Boolean flag ? flag : null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(String key, String comment, int defaultValue, Function<Object, Integer> reader) {
            super(key, comment, defaultValue, reader);
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(String key, String comment, double defaultValue, Function<Object, Double> reader) {
            super(key, comment, defaultValue, reader);
        }
    }

    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        EnumValue(String key, String comment, E defaultValue, Function<Object, E> reader) {
            super(key, comment, defaultValue, reader);
        }

        @Override
        Object stored() {
            return get().name();
        }
    }
}
