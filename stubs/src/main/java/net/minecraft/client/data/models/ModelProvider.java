// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models;

import com.google.gson.JsonObject;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.data.models.blockstates.BlockStateGenerator;
import net.minecraft.client.data.models.model.ModelLocationUtils;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.data.DataProvider;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * Base of a mod's model generator. registerModels() fills block states, models and item
 * definitions; a block item without its own definition shows its block's model. Every block and
 * item of the mod must end up with one. Writes assets/<ns>/blockstates, models and items.
 */
public abstract class ModelProvider implements DataProvider {
    private final PackOutput.PathProvider blockStatePaths;
    private final PackOutput.PathProvider itemPaths;
    private final PackOutput.PathProvider modelPaths;
    private final String modId;

    public ModelProvider(PackOutput output, String modId) {
        this.blockStatePaths = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "blockstates");
        this.itemPaths = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "items");
        this.modelPaths = output.createPathProvider(PackOutput.Target.RESOURCE_PACK, "models");
        this.modId = modId;
    }

    protected abstract void registerModels(BlockModelGenerators blockModels, ItemModelGenerators itemModels);

    /**
     * Writes synchronously and returns the paths; the game's run takes a CachedOutput and returns
     * a CompletableFuture, skipping files whose content is unchanged.
     */
    @Override
    public List<Path> run() throws IOException {
        Map<Block, BlockStateGenerator> blockStates = new LinkedHashMap<>();
        Map<Item, Identifier> itemModels = new LinkedHashMap<>();
        Map<Identifier, JsonObject> models = new LinkedHashMap<>();
        registerModels(
            new BlockModelGenerators(
                generator -> putOnce(blockStates, generator.block(), generator, "block state"),
                (id, json) -> putOnce(models, id, json, "model")),
            new ItemModelGenerators(
                (item, model) -> putOnce(itemModels, item, model, "item model"),
                (id, json) -> putOnce(models, id, json, "model")));
        for (Block block : blockStates.keySet()) {
            Item item = block.asItem();
            if (item != Items.AIR && !itemModels.containsKey(item)) {
                itemModels.put(item, ModelLocationUtils.getModelLocation(block));
            }
        }
        checkComplete(blockStates, itemModels);

        List<Path> written = new ArrayList<>();
        for (BlockStateGenerator generator : blockStates.values()) {
            written.add(DataProvider.saveJson(blockStatePaths.json(BuiltInRegistries.BLOCK.getKey(generator.block())), generator.toJson()));
        }
        for (Map.Entry<Item, Identifier> entry : itemModels.entrySet()) {
            JsonObject model = new JsonObject();
            model.addProperty("type", "minecraft:model");
            model.addProperty("model", entry.getValue().toString());
            JsonObject json = new JsonObject();
            json.add("model", model);
            written.add(DataProvider.saveJson(itemPaths.json(entry.getKey().getId().location()), json));
        }
        for (Map.Entry<Identifier, JsonObject> entry : models.entrySet()) {
            written.add(DataProvider.saveJson(modelPaths.json(entry.getKey()), entry.getValue()));
        }
        return written;
    }

    private static <K, V> void putOnce(Map<K, V> map, K key, V value, String kind) {
        if (map.putIfAbsent(key, value) != null) {
            throw new IllegalStateException("Duplicate " + kind + " for " + key);
        }
    }

    /** Fails when a block or item of this mod has no block state or item definition. */
    private void checkComplete(Map<Block, BlockStateGenerator> blockStates, Map<Item, Identifier> itemModels) {
        List<String> missing = new ArrayList<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);
            if (id.getNamespace().equals(modId) && !blockStates.containsKey(block)) {
                missing.add("block state of " + id);
            }
        }
        for (Item item : BuiltInRegistries.ITEM) {
            Identifier id = item.getId().location();
            if (id.getNamespace().equals(modId) && !itemModels.containsKey(item)) {
                missing.add("item model of " + id);
            }
        }
        if (!missing.isEmpty()) {
            throw new IllegalStateException("Missing " + String.join(", ", missing));
        }
    }

    @Override
    public String getName() {
        return "Model definitions for " + modId;
    }
}
