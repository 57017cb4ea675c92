/*
 * Starts the test game, empties an output directory under `target`, runs the datagen runner into
 * it, then reads back chosen JSON files and checks single fields: the tube blockstate, models,
 * item definition, recipes, an advancement, tags and a loot table. The `json` helper resolves a
 * relative path under that directory and parses it as an object. The directory is cleared before
 * the run, so the recipe listing sees only files written by this run.
 */
package dev.bridelor.mods.tubes.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.bridelor.mods.tubes.TestGame;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import net.neoforged.neoforge.data.loading.DatagenRunner;

import org.junit.jupiter.api.Test;

/** J22: the client gather-data event runs the mod's providers and their files are written. */
class DataGenerationTest {
    /**
     * Relative to the working directory; every path given to `json` is resolved under it.
     */
    private static final Path OUT = Path.of("target", "test-datagen");

    /**
     * Fails if the file is missing or its top level is not a JSON object. The checked
     * `IOException` is wrapped so calls can sit inside expressions.
     */
    private static JsonObject json(String file) {
        try {
            return JsonParser.parseString(Files.readString(OUT.resolve(file))).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Test
    void gatherDataWritesModelsRecipesTagsAndLootTable() throws IOException {
        TestGame.start();
        if (Files.exists(OUT)) {
            try (Stream<Path> old = Files.walk(OUT)) {
                // Sorted in reverse so each directory's children are deleted before the directory
                // itself, since `File.delete` cannot remove a non-empty directory; its boolean
                // result is ignored.
                old.sorted(java.util.Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        // The runner returns the paths it wrote. `allMatch` over an empty list passes, so the
        // reads below are what show files were actually produced.
        List<Path> written = DatagenRunner.run(OUT);
        assertTrue(written.stream().allMatch(Files::isRegularFile));

        // Every block state goes to the custom tube model; the block model and flat item models are written.
        assertEquals("tubes:tube_model",
            json("assets/tubes/blockstates/tube.json").getAsJsonObject("variants").getAsJsonObject("").get("type").getAsString());
        JsonObject blockModel = json("assets/tubes/models/block/tube.json");
        assertEquals("tubes:block/edge", blockModel.getAsJsonObject("textures").getAsJsonObject("edge").get("sprite").getAsString());
        // The custom tube block model is built from 13 cuboid elements.
        assertEquals(13, blockModel.getAsJsonArray("elements").size());
        assertEquals("tubes:item/speed_upgrade",
            json("assets/tubes/models/item/speed_upgrade.json").getAsJsonObject("textures").get("layer0").getAsString());
        assertEquals("tubes:block/tube", json("assets/tubes/items/tube.json").getAsJsonObject("model").get("model").getAsString());

        // Seven shaped recipes, each with the advancement that unlocks it.
        List<String> recipes;
        // `Files.list` is not recursive and its order is unspecified, hence the sort before
        // comparing with the alphabetical list. Try-with-resources closes the directory stream.
        try (Stream<Path> files = Files.list(OUT.resolve("data/tubes/recipe"))) {
            recipes = files.map(p -> p.getFileName().toString()).sorted().toList();
        }
        assertEquals(List.of("energy_module.json", "filter_upgrade.json", "fluid_module.json", "item_module.json",
            "speed_upgrade.json", "stack_upgrade.json", "tube.json"), recipes);
        JsonObject tube = json("data/tubes/recipe/tube.json");
        // A key mapped to a tag is written with a leading `#`.
        assertEquals("#c:glass_blocks", tube.getAsJsonObject("key").get("G").getAsString());
        assertEquals(6, tube.getAsJsonObject("result").get("count").getAsInt());
        assertEquals("tubes:filter_upgrade", json("data/tubes/advancement/recipes/misc/filter_upgrade.json")
            .getAsJsonObject("rewards").getAsJsonArray("recipes").get(0).getAsString());

        // Tags, and the tube's loot table dropping one tube item.
        for (String tag : List.of("block/mineable/pickaxe", "block/needs_iron_tool", "item/cluster_max_harvestables")) {
            // The tag path is passed as the failure message, so a failing iteration names its tag.
            assertEquals("tubes:tube", json("data/minecraft/tags/" + tag + ".json").getAsJsonArray("values").get(0).getAsString(), tag);
        }
        // Only the first entry of the first pool is inspected.
        JsonObject entry = json("data/tubes/loot_table/blocks/tube.json").getAsJsonArray("pools").get(0).getAsJsonObject()
            .getAsJsonArray("entries").get(0).getAsJsonObject();
        assertEquals("tubes:tube", entry.get("name").getAsString());
    }
}
