// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data.tags;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * Base of a tag generator for one registry: addTags() fills tags through tag(), and run() checks
 * every entry exists and writes data/<tag namespace>/tags/<registry>/<tag path>.json.
 */
public abstract class TagsProvider<T> implements DataProvider {
    private final PackOutput.PathProvider pathProvider;
    private final CompletableFuture<HolderLookup.Provider> lookupProvider;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modId;
    private final Map<TagKey<T>, TagAppender<T>> builders = new LinkedHashMap<>();

    protected TagsProvider(PackOutput output, ResourceKey<? extends Registry<T>> registryKey, CompletableFuture<HolderLookup.Provider> lookupProvider, String modId) {
        this.pathProvider = output.createPathProvider(PackOutput.Target.DATA_PACK, "tags/" + registryKey.location().getPath());
        this.lookupProvider = lookupProvider;
        this.registryKey = registryKey;
        this.modId = modId;
    }

    protected abstract void addTags(HolderLookup.Provider provider);

    /** The builder of a tag; the same tag gives the same builder. */
    protected TagAppender<T> tag(TagKey<T> tag) {
        if (!tag.registry().equals(registryKey)) {
            throw new IllegalArgumentException("Tag " + tag.location() + " is not a tag of " + registryKey.location());
        }
        return builders.computeIfAbsent(tag, t -> new TagAppender<>());
    }

    /**
     * Unlike Minecraft's run, which takes a CachedOutput and returns a CompletableFuture, this
     * stub runs at once, blocking on the lookup, and returns the paths it wrote.
     */
    @Override
    public List<Path> run() throws IOException {
        HolderLookup.Provider provider = lookupProvider.join();
        builders.clear();
        addTags(provider);
        HolderLookup.RegistryLookup<T> registry = provider.lookupOrThrow(registryKey);
        List<Path> written = new ArrayList<>();
        for (Map.Entry<TagKey<T>, TagAppender<T>> entry : builders.entrySet()) {
            JsonArray values = new JsonArray();
            for (ResourceKey<T> key : entry.getValue().entries) {
                if (registry.get(key).isEmpty()) {
                    throw new IllegalStateException("Tag " + entry.getKey().location() + " names missing entry " + key.location());
                }
                values.add(key.location().toString());
            }
            JsonObject json = new JsonObject();
            json.add("values", values);
            written.add(DataProvider.saveJson(pathProvider.json(entry.getKey().location()), json));
        }
        return written;
    }

    @Override
    public String getName() {
        return "Tags for " + registryKey.location() + " mod id " + modId;
    }

    /** The entries added to one tag, in order, each once. */
    public static class TagAppender<T> {
        private final List<ResourceKey<T>> entries = new ArrayList<>();

        public TagAppender<T> add(ResourceKey<T> key) {
            if (!entries.contains(key)) {
                entries.add(key);
            }
            return this;
        }
    }
}
