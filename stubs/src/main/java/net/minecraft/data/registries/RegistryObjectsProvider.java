// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data.registries;

import com.google.gson.JsonElement;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import net.minecraft.advancements.Advancement;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistrySetBuilder;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * Runs a registry set's bootstraps and writes every entry to
 * data/<namespace>/<registry>/<path>.json (recipe, advancement, loot_table).
 */
public class RegistryObjectsProvider implements DataProvider {
    private final PackOutput output;
    private final CompletableFuture<HolderLookup.Provider> lookupProvider;
    private final RegistrySetBuilder builder;

    public RegistryObjectsProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider, RegistrySetBuilder builder) {
        this.output = output;
        this.lookupProvider = lookupProvider;
        this.builder = builder;
    }

    /**
     * Unlike Minecraft's DataProvider.run, which takes a CachedOutput and returns a
     * CompletableFuture, this stub's run takes no argument, blocks on the lookup with join and
     * returns the paths it wrote.
     */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Path> run() throws IOException {
        RegistrySetBuilder.Entries entries = builder.build(lookupProvider.join());
        List<Path> written = new ArrayList<>();
        for (ResourceKey<?> registryKey : entries.registries()) {
            Identifier registryId = registryKey.location();
            PackOutput.PathProvider paths = output.createPathProvider(PackOutput.Target.DATA_PACK, registryId.getPath());
            Map<ResourceKey<Object>, Object> values = entries.entries((ResourceKey<Registry<Object>>) (ResourceKey) registryKey);
            for (Map.Entry<ResourceKey<Object>, Object> entry : values.entrySet()) {
                written.add(DataProvider.saveJson(paths.json(entry.getKey().location()), toJson(entry.getValue())));
            }
        }
        return written;
    }

    private static JsonElement toJson(Object value) {
        return switch (value) {
            case ShapedRecipe recipe -> recipe.toJson();
            case Advancement advancement -> advancement.toJson();
            case LootTable table -> table.toJson();
            default -> throw new IllegalStateException("No JSON form for " + value.getClass().getName());
        };
    }

    @Override
    public String getName() {
        return "Registry objects";
    }
}
