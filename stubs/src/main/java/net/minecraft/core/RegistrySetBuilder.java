// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.data.worldgen.BootstrapContext;
import net.minecraft.resources.ResourceKey;

/** Collects bootstraps that fill data-driven registries; build() runs them. */
public class RegistrySetBuilder {
    private final List<SetBootstrap> bootstraps = new ArrayList<>();

    /** Adds a bootstrap for one registry. */
    public <T> RegistrySetBuilder add(ResourceKey<? extends Registry<T>> key, RegistryBootstrap<T> bootstrap) {
        bootstraps.add(entries -> bootstrap.run(entries.context(key)));
        return this;
    }

    /** Adds a bootstrap that fills several registries at once. */
    public RegistrySetBuilder add(SetBootstrap bootstrap) {
        bootstraps.add(bootstrap);
        return this;
    }

    /** Runs every bootstrap in the order added; other registries are looked up in the given provider. */
    public Entries build(HolderLookup.Provider lookup) {
        Entries entries = new Entries(lookup);
        for (SetBootstrap bootstrap : bootstraps) {
            bootstrap.run(entries);
        }
        return entries;
    }

    /** Fills one registry. */
    @FunctionalInterface
    public interface RegistryBootstrap<T> {
        void run(BootstrapContext<T> context);
    }

    /** Fills any of the registries of a set. */
    @FunctionalInterface
    public interface SetBootstrap {
        void run(Entries entries);
    }

    /** The entries the bootstraps registered, per registry, in registration order. */
    public static final class Entries {
        private final HolderLookup.Provider lookup;
        private final Map<ResourceKey<?>, Map<ResourceKey<?>, Object>> byRegistry = new LinkedHashMap<>();

        Entries(HolderLookup.Provider lookup) {
            this.lookup = lookup;
        }

        /** A context that registers into the registry with this key. */
        public <T> BootstrapContext<T> context(ResourceKey<? extends Registry<T>> registryKey) {
            Map<ResourceKey<?>, Object> values = byRegistry.computeIfAbsent(registryKey, k -> new LinkedHashMap<>());
            return new BootstrapContext<>() {
                @Override
                public Holder.Reference<T> register(ResourceKey<T> key, T value) {
                    if (!key.registry().equals(registryKey.location())) {
                        throw new IllegalArgumentException(key + " does not belong to " + registryKey.location());
                    }
                    if (values.putIfAbsent(key, value) != null) {
                        throw new IllegalStateException("Duplicate registration " + key.location() + " in " + registryKey.location());
                    }
                    return new Holder.Reference<>(key, value);
                }

                @Override
                public <S> HolderLookup.RegistryLookup<S> lookup(ResourceKey<? extends Registry<? extends S>> otherKey) {
                    return lookup.lookupOrThrow(otherKey);
                }
            };
        }

        public Set<ResourceKey<?>> registries() {
            return Collections.unmodifiableSet(byRegistry.keySet());
        }

        /** The entries registered into one registry, by key. */
        @SuppressWarnings("unchecked")
        public <T> Map<ResourceKey<T>, T> entries(ResourceKey<? extends Registry<T>> registryKey) {
            Map<?, ?> values = byRegistry.getOrDefault(registryKey, Map.of());
            return Collections.unmodifiableMap((Map<ResourceKey<T>, T>) values);
        }
    }
}
