// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * A shaped crafting recipe: rows of key symbols (a space is an empty slot), what each symbol
 * takes, and the result. It also matches mirrored left to right.
 */
public record ShapedRecipe(String category, List<String> pattern, Map<Character, Ingredient> key, ItemStack result) implements CraftingRecipe {
    private int width() {
        return pattern.stream().mapToInt(String::length).max().orElse(0);
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return input.width() == width() && input.height() == pattern.size() && (matches(input, false) || matches(input, true));
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        int width = width();
        for (int y = 0; y < pattern.size(); y++) {
            for (int x = 0; x < width; x++) {
                String row = pattern.get(y);
                int column = mirrored ? width - 1 - x : x;
                char symbol = column < row.length() ? row.charAt(column) : ' ';
                ItemStack found = input.getItem(x, y);
                if (symbol == ' ' ? !found.isEmpty() : !key.get(symbol).test(found)) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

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

        public boolean test(ItemStack stack) {
            return !stack.isEmpty() && (item != null ? stack.is(item) : stack.getItem().getTags().contains(tag));
        }

        /** The item id, or "#" and the tag id. */
        @Override
        public String toString() {
            return item != null ? item.getId().location().toString() : "#" + tag.location();
        }
    }
}
