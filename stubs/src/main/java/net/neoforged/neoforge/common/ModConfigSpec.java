// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

/**
 * A mod's config: values by dotted path, with defaults and ranges. Values can be read once the
 * loader has loaded the spec from its file, or from the defaults when there is no file.
 */
public class ModConfigSpec {
    private final Map<String, ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(Map<String, ConfigValue<?>> values) {
        this.values = values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /**
     * Loads values by dotted path; a path that is missing, or holds a value of the wrong kind or
     * out of range, gets its default.
     */
    public void load(Map<String, Object> fileValues) {
        values.forEach((path, value) -> value.load(fileValues.get(path)));
        loaded = true;
    }

    /** Builds a spec: push and pop sections, define values inside them. */
    public static class Builder {
        private final List<String> path = new ArrayList<>();
        private final Map<String, ConfigValue<?>> values = new LinkedHashMap<>();
        private String[] comment = new String[0];
        private ModConfigSpec spec;

        public Builder comment(String... comment) {
            this.comment = comment;
            return this;
        }

        public Builder push(String name) {
            path.add(name);
            comment = new String[0];
            return this;
        }

        public Builder pop() {
            path.remove(path.size() - 1);
            return this;
        }

        public BooleanValue define(String name, boolean defaultValue) {
            return add(new BooleanValue(this, key(name), defaultValue));
        }

        public IntValue defineInRange(String name, int defaultValue, int min, int max) {
            return add(new IntValue(this, key(name), defaultValue, min, max));
        }

        private String key(String name) {
            return path.isEmpty() ? name : String.join(".", path) + "." + name;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            values.put(value.getPath(), value);
            comment = new String[0];
            return value;
        }

        public ModConfigSpec build() {
            spec = new ModConfigSpec(values);
            return spec;
        }
    }

    /** One value of a spec. */
    public abstract static class ConfigValue<T> implements Supplier<T> {
        private final Builder builder;
        private final String path;
        private final T defaultValue;
        private final Predicate<Object> valid;
        private T value;

        ConfigValue(Builder builder, String path, T defaultValue, Predicate<Object> valid) {
            this.builder = builder;
            this.path = path;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        public String getPath() {
            return path;
        }

        /** The loaded value; throws before the config is loaded, as the loader does. */
        @Override
        public T get() {
            if (builder.spec == null || !builder.spec.loaded) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            return value;
        }

        public void set(T newValue) {
            this.value = newValue;
        }

        void load(Object raw) {
            value = raw != null && valid.test(raw) ? convert(raw) : defaultValue;
        }

        abstract T convert(Object raw);
    }

    /** A true/false value. */
    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, String path, boolean defaultValue) {
            super(builder, path, defaultValue, raw -> raw instanceof Boolean);
        }

        @Override
        Boolean convert(Object raw) {
            return (Boolean) raw;
        }
    }

    /** A whole number in a range. */
    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder builder, String path, int defaultValue, int min, int max) {
            super(builder, path, defaultValue, raw -> raw instanceof Number n && n.longValue() >= min && n.longValue() <= max);
        }

        @Override
        Integer convert(Object raw) {
            return ((Number) raw).intValue();
        }
    }
}
