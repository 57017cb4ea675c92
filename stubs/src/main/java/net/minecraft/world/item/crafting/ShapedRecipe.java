// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** A shaped crafting recipe: rows of key symbols, what each symbol takes, and the result. */
public record ShapedRecipe(String category, List<String> pattern, Map<Character, Ingredient> key, ItemStack result) implements Recipe<CraftingInput> {
    /** The recipe as data pack JSON. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("type", "minecraft:crafting_shaped");
        json.addProperty("category", category);
        JsonArray rows = new JsonArray();
        pattern.forEach(rows::add);
        json.add("pattern", rows);
        JsonObject keys = new JsonObject();
        key.forEach((symbol, ingredient) -> keys.addProperty(String.valueOf(symbol), ingredient.toString()));
        json.add("key", keys);
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("id", result.getItem().getId().location().toString());
        resultJson.addProperty("count", result.getCount());
        json.add("result", resultJson);
        return json;
    }

    /** What one key symbol accepts: one item, or any item in a tag. */
    public record Ingredient(Item item, TagKey<Item> tag) {
        public static Ingredient of(Item item) {
            return new Ingredient(item, null);
        }

        public static Ingredient of(TagKey<Item> tag) {
            return new Ingredient(null, tag);
        }

        /** The item id, or "#" and the tag id. */
        @Override
        public String toString() {
            return item != null ? item.getId().location().toString() : "#" + tag.location();
        }
    }
}
