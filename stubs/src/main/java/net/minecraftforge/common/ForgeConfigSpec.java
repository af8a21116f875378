// Stand-in for net.minecraftforge.common.ForgeConfigSpec: a config spec on night-config that loads, corrects and saves TOML files.
package net.minecraftforge.common;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.core.file.FileConfig;
import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.core.io.WritingMode;

import net.minecraftforge.fml.config.IConfigSpec;

import org.apache.commons.lang3.tuple.Pair;

public class ForgeConfigSpec implements IConfigSpec<ForgeConfigSpec> {
    private final Map<List<String>, String> levelComments;
    private final Map<List<String>, ValueSpec> values;
    private final List<ConfigValue<?>> configValues;
    private CommentedConfig childConfig;

    private ForgeConfigSpec(Map<List<String>, String> levelComments, Map<List<String>, ValueSpec> values,
            List<ConfigValue<?>> configValues) {
        this.levelComments = Collections.unmodifiableMap(new LinkedHashMap<>(levelComments));
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.configValues = List.copyOf(configValues);
    }

    public boolean isLoaded() {
        return childConfig != null;
    }

    /**
     * Returns a flat list of value holders, whereas Forge's getValues returns them as a config
     * tree keyed by path.
     */
    public List<ConfigValue<?>> getValues() {
        return configValues;
    }

    public void setConfig(CommentedConfig config) {
        childConfig = config;
        // Corrects without logging, whereas Forge warns about the file and about each entry it
        // corrects.
        if (config != null && !isCorrect(config)) {
            correct(config);
            if (config instanceof FileConfig fileConfig) {
                fileConfig.save();
            }
        }
        afterReload();
    }

    @Override
    public void acceptConfig(CommentedConfig config) {
        setConfig(config);
    }

    public void afterReload() {
        for (ConfigValue<?> value : configValues) {
            value.clearCache();
        }
    }

    /**
     * Does nothing when no config is bound, whereas Forge's save requires a bound config and fails
     * without one.
     */
    public void save() {
        if (childConfig instanceof FileConfig fileConfig) {
            fileConfig.save();
        }
    }

    // Opens (or creates) the TOML file, corrects missing or invalid entries to their defaults, writes it back and binds it.
    public CommentedFileConfig load(Path file) {
        // Forge's ForgeConfigSpec has no such method; there FML opens the file itself and passes
        // it in through acceptConfig.
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        CommentedFileConfig config = CommentedFileConfig.builder(file).sync().preserveInsertionOrder()
                .writingMode(WritingMode.REPLACE).build();
        try {
            config.load();
        } catch (ParsingException e) {
            Path backup = file.resolveSibling(file.getFileName() + ".bak");
            try {
                Files.move(file, backup, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            } catch (java.io.IOException ignored) {
                // The file is rewritten from defaults below either way.
            }
            config.clear();
        }
        int corrections = correct(config);
        if (corrections > 0 || !Files.exists(file)) {
            config.save();
        }
        childConfig = config;
        afterReload();
        return config;
    }

    @Override
    public ForgeConfigSpec self() {
        return this;
    }

    @Override
    public boolean isCorrect(CommentedConfig config) {
        for (Map.Entry<List<String>, ValueSpec> entry : values.entrySet()) {
            if (!entry.getValue().test(config.get(entry.getKey()))) {
                return false;
            }
        }
        return countUnknown(config, new ArrayList<>(), false) == 0;
    }

    @Override
    public int correct(CommentedConfig config) {
        int count = 0;
        for (Map.Entry<List<String>, ValueSpec> entry : values.entrySet()) {
            List<String> path = entry.getKey();
            ValueSpec spec = entry.getValue();
            Object raw = config.get(path);
            if (!spec.test(raw)) {
                config.set(path, spec.correct(raw));
                count++;
            }
            if (spec.getComment() != null && !Objects.equals(spec.getComment(), config.getComment(path))) {
                config.setComment(path, spec.getComment());
            }
        }
        for (Map.Entry<List<String>, String> entry : levelComments.entrySet()) {
            if (config.contains(entry.getKey()) && !Objects.equals(entry.getValue(), config.getComment(entry.getKey()))) {
                config.setComment(entry.getKey(), entry.getValue());
            }
        }
        count += countUnknown(config, new ArrayList<>(), true);
        return count;
    }

    private int countUnknown(UnmodifiableConfig config, List<String> parent, boolean remove) {
        int count = 0;
        List<String> keys = new ArrayList<>(config.valueMap().keySet());
        for (String key : keys) {
            List<String> path = new ArrayList<>(parent);
            path.add(key);
            Object value = config.valueMap().get(key);
            if (values.containsKey(path)) {
                continue;
            }
            if (value instanceof UnmodifiableConfig sub && isSection(path)) {
                count += countUnknown(sub, path, remove);
                continue;
            }
            count++;
            if (remove && config instanceof Config writable) {
                writable.remove(Collections.singletonList(key));
            }
        }
        return count;
    }

    private boolean isSection(List<String> path) {
        for (List<String> valuePath : values.keySet()) {
            if (valuePath.size() > path.size() && valuePath.subList(0, path.size()).equals(path)) {
                return true;
            }
        }
        return false;
    }

    public static class ValueSpec {
        private final String comment;
        private final Class<?> clazz;
        private final Supplier<?> defaultSupplier;
        private final Predicate<Object> validator;
        private final Function<Object, Object> corrector;

        ValueSpec(String comment, Class<?> clazz, Supplier<?> defaultSupplier, Predicate<Object> validator,
                Function<Object, Object> corrector) {
            this.comment = comment;
            this.clazz = clazz;
            this.defaultSupplier = defaultSupplier;
            this.validator = validator;
            this.corrector = corrector;
        }

        public String getComment() {
            return comment;
        }

        public Object getDefault() {
            return defaultSupplier.get();
        }

        public boolean test(Object value) {
            return value != null && validator.test(value);
        }

        public Object correct(Object value) {
            if (value != null && corrector != null) {
                Object corrected = corrector.apply(value);
                if (corrected != null && test(corrected)) {
                    return corrected;
                }
            }
            return getDefault();
        }
    }

    public static class Builder {
        private final Map<List<String>, ValueSpec> values = new LinkedHashMap<>();
        private final Map<List<String>, String> levelComments = new LinkedHashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> configValues = new ArrayList<>();
        private String pendingComment;

        public Builder() {
        }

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
                levelComments.put(List.copyOf(currentPath), pendingComment);
                pendingComment = null;
            }
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > currentPath.size()) {
                throw new IllegalArgumentException("Attempted to pop " + count + " elements when we only had: " + currentPath);
            }
            for (int i = 0; i < count; i++) {
                currentPath.remove(currentPath.size() - 1);
            }
            return this;
        }

        private List<String> fullPath(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.addAll(Arrays.asList(name.split("\\.")));
            return List.copyOf(path);
        }

        private <V extends ConfigValue<?>> V add(List<String> path, ValueSpec spec, V value) {
            if (values.containsKey(path)) {
                throw new IllegalArgumentException("Config value " + String.join(".", path) + " is already defined");
            }
            values.put(path, spec);
            configValues.add(value);
            pendingComment = null;
            return value;
        }

        private String commentWith(String extra) {
            return pendingComment == null ? extra : pendingComment + "\n" + extra;
        }

        public <T> ConfigValue<T> define(String path, T defaultValue) {
            Class<?> clazz = defaultValue.getClass();
            return define(path, defaultValue, clazz::isInstance);
        }

        public <T> ConfigValue<T> define(String path, T defaultValue, Predicate<Object> validator) {
            List<String> fullPath = fullPath(path);
            ValueSpec spec = new ValueSpec(pendingComment, defaultValue.getClass(), () -> defaultValue, validator, null);
            return add(fullPath, spec, new ConfigValue<>(fullPath, () -> defaultValue));
        }

        public BooleanValue define(String path, boolean defaultValue) {
            List<String> fullPath = fullPath(path);
            Function<Object, Object> corrector = raw -> raw instanceof String s
                    && (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("false")) ? Boolean.valueOf(s) : null;
            ValueSpec spec = new ValueSpec(pendingComment, Boolean.class, () -> defaultValue, Boolean.class::isInstance, corrector);
            return add(fullPath, spec, new BooleanValue(fullPath, () -> defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            List<String> fullPath = fullPath(path);
            Predicate<Object> validator = raw -> (raw instanceof Integer || raw instanceof Long || raw instanceof Short || raw instanceof Byte)
                    && ((Number) raw).longValue() >= min && ((Number) raw).longValue() <= max;
            Function<Object, Object> corrector = raw -> raw instanceof Number n
                    ? Integer.valueOf((int) Math.max(min, Math.min(max, Math.round(n.doubleValue())))) : null;
            // Always written as "min ~ max", whereas Forge writes "> min" or "< max" for an int
            // range whose max or min is the int limit.
            ValueSpec spec = new ValueSpec(commentWith("Range: " + min + " ~ " + max), Integer.class, () -> defaultValue, validator, corrector);
            return add(fullPath, spec, new IntValue(fullPath, () -> defaultValue));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            List<String> fullPath = fullPath(path);
            Predicate<Object> validator = raw -> raw instanceof Double d && d >= min && d <= max;
            Function<Object, Object> corrector = raw -> raw instanceof Number n && !Double.isNaN(n.doubleValue())
                    ? Double.valueOf(Math.max(min, Math.min(max, n.doubleValue()))) : null;
            ValueSpec spec = new ValueSpec(commentWith("Range: " + min + " ~ " + max), Double.class, () -> defaultValue, validator, corrector);
            return add(fullPath, spec, new DoubleValue(fullPath, () -> defaultValue));
        }

        public <V extends Enum<V>> EnumValue<V> defineEnum(String path, V defaultValue) {
            List<String> fullPath = fullPath(path);
            Class<V> clazz = defaultValue.getDeclaringClass();
            // Only the exact constant name passes, so a name in other letter case, or a stored
            // constant, is rewritten by the corrector; Forge's default case-insensitive lookup
            // accepts these as they are.
            Predicate<Object> validator = raw -> raw instanceof String s && EnumValue.byName(clazz, s, true) != null
                    && EnumValue.byName(clazz, s, false) != null;
            Function<Object, Object> corrector = raw -> {
                V found = raw instanceof String s ? EnumValue.byName(clazz, s, true) : clazz.isInstance(raw) ? clazz.cast(raw) : null;
                return found == null ? null : found.name();
            };
            String allowed = String.join(", ", java.util.Arrays.stream(clazz.getEnumConstants()).map(Enum::name).toList());
            ValueSpec spec = new ValueSpec(commentWith("Allowed Values: " + allowed), clazz, defaultValue::name, validator, corrector);
            return add(fullPath, spec, new EnumValue<>(fullPath, () -> defaultValue, clazz));
        }

        public <T> Pair<T, ForgeConfigSpec> configure(Function<Builder, T> consumer) {
            T result = consumer.apply(this);
            return Pair.of(result, build());
        }

        public ForgeConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Missing pop() for config path " + currentPath);
            }
            ForgeConfigSpec spec = new ForgeConfigSpec(levelComments, values, configValues);
            for (ConfigValue<?> value : configValues) {
                value.spec = spec;
            }
            return spec;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        ForgeConfigSpec spec;
        private T cachedValue;

        ConfigValue(List<String> path, Supplier<T> defaultSupplier) {
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            if (spec == null) {
                throw new IllegalStateException("Cannot get config value before spec is built");
            }
            if (spec.childConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            if (cachedValue == null) {
                cachedValue = getRaw(spec.childConfig.get(path), defaultSupplier);
            }
            return cachedValue;
        }

        @SuppressWarnings("unchecked")
        protected T getRaw(Object raw, Supplier<T> defaultValue) {
            return raw == null ? defaultValue.get() : (T) raw;
        }

        protected Object toRaw(T value) {
            return value;
        }

        public T getDefault() {
            return defaultSupplier.get();
        }

        public void set(T value) {
            if (spec == null || spec.childConfig == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded.");
            }
            spec.childConfig.set(path, toRaw(value));
            cachedValue = value;
        }

        public void save() {
            if (spec == null || spec.childConfig == null) {
                throw new IllegalStateException("Cannot save config value before config is loaded.");
            }
            spec.save();
        }

        public void clearCache() {
            cachedValue = null;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, Supplier<Boolean> defaultSupplier) {
            super(path, defaultSupplier);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, Supplier<Integer> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Integer getRaw(Object raw, Supplier<Integer> defaultValue) {
            return raw instanceof Number n ? Integer.valueOf(n.intValue()) : defaultValue.get();
        }
    }

    public static class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, Supplier<Double> defaultSupplier) {
            super(path, defaultSupplier);
        }

        @Override
        protected Double getRaw(Object raw, Supplier<Double> defaultValue) {
            return raw instanceof Number n ? Double.valueOf(n.doubleValue()) : defaultValue.get();
        }
    }

    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
        private final Class<T> clazz;

        EnumValue(List<String> path, Supplier<T> defaultSupplier, Class<T> clazz) {
            super(path, defaultSupplier);
            this.clazz = clazz;
        }

        static <E extends Enum<E>> E byName(Class<E> clazz, String name, boolean ignoreCase) {
            for (E constant : clazz.getEnumConstants()) {
                if (ignoreCase ? constant.name().equalsIgnoreCase(name) : constant.name().equals(name)) {
                    return constant;
                }
            }
            return null;
        }

        @Override
        protected T getRaw(Object raw, Supplier<T> defaultValue) {
            if (clazz.isInstance(raw)) {
                return clazz.cast(raw);
            }
            T found = raw instanceof String s ? byName(clazz, s, true) : null;
            return found == null ? defaultValue.get() : found;
        }

        @Override
        protected Object toRaw(T value) {
            return value.name();
        }
    }
}
