// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data.recipes;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.ItemLike;

/** Builds a shaped crafting recipe and the advancement that unlocks it. */
public class ShapedRecipeBuilder {
    private final HolderLookup.RegistryLookup<Item> items;
    private final RecipeCategory category;
    private final Item result;
    private final int count;
    private final List<String> rows = new ArrayList<>();
    private final Map<Character, ShapedRecipe.Ingredient> key = new LinkedHashMap<>();
    private final Map<String, Criterion> criteria = new LinkedHashMap<>();

    private ShapedRecipeBuilder(HolderLookup.RegistryLookup<Item> items, RecipeCategory category, ItemLike result, int count) {
        this.items = items;
        this.category = category;
        this.result = result.asItem();
        this.count = count;
    }

    public static ShapedRecipeBuilder shaped(HolderLookup.RegistryLookup<Item> items, RecipeCategory category, ItemLike result) {
        return shaped(items, category, result, 1);
    }

    public static ShapedRecipeBuilder shaped(HolderLookup.RegistryLookup<Item> items, RecipeCategory category, ItemLike result, int count) {
        return new ShapedRecipeBuilder(items, category, result, count);
    }

    /** Adds a row; all rows must have the same width. */
    public ShapedRecipeBuilder pattern(String row) {
        if (!rows.isEmpty() && row.length() != rows.get(0).length()) {
            throw new IllegalArgumentException("Pattern rows must be the same width: \"" + row + "\"");
        }
        rows.add(row);
        return this;
    }

    public ShapedRecipeBuilder define(char symbol, ItemLike item) {
        return define(symbol, ShapedRecipe.Ingredient.of(item.asItem()));
    }

    public ShapedRecipeBuilder define(char symbol, TagKey<Item> tag) {
        return define(symbol, ShapedRecipe.Ingredient.of(tag));
    }

    private ShapedRecipeBuilder define(char symbol, ShapedRecipe.Ingredient ingredient) {
        if (symbol == ' ' || key.putIfAbsent(symbol, ingredient) != null) {
            throw new IllegalArgumentException("Symbol '" + symbol + "' cannot be defined here");
        }
        return this;
    }

    public ShapedRecipeBuilder unlockedBy(String name, Criterion criterion) {
        criteria.put(name, criterion);
        return this;
    }

    /** Checks the recipe and saves it under the result's id, with its advancement under recipes/<category>/. */
    public void save(RecipeOutput output) {
        Identifier id = result.getId().location();
        validate(id);
        ResourceKey<net.minecraft.world.item.crafting.Recipe<?>> recipeKey = ResourceKey.create(Registries.RECIPE, id);
        ResourceKey<Advancement> advancementKey = ResourceKey.create(Registries.ADVANCEMENT, id.withPrefix("recipes/" + category.getFolderName() + "/"));
        ShapedRecipe recipe = new ShapedRecipe(category.getFolderName(), List.copyOf(rows), Collections.unmodifiableMap(new LinkedHashMap<>(key)), new ItemStack(result, count));
        // Only the unlockedBy criteria go into this advancement; Minecraft's builder also adds a
        // has_the_recipe criterion and makes the requirements an OR over all criteria.
        Advancement advancement = new Advancement(Optional.of(Identifier.withDefaultNamespace("recipes/root")), Collections.unmodifiableMap(new LinkedHashMap<>(criteria)), List.of(id));
        output.accept(recipeKey, recipe, advancementKey, advancement);
    }

    private void validate(Identifier id) {
        if (rows.isEmpty()) {
            throw new IllegalStateException("No pattern for recipe " + id);
        }
        if (criteria.isEmpty()) {
            throw new IllegalStateException("No way of obtaining recipe " + id);
        }
        Set<Character> used = new HashSet<>();
        for (String row : rows) {
            for (char symbol : row.toCharArray()) {
                if (symbol != ' ' && !key.containsKey(symbol)) {
                    throw new IllegalStateException("Pattern of recipe " + id + " uses undefined symbol '" + symbol + "'");
                }
                used.add(symbol);
            }
        }
        for (Map.Entry<Character, ShapedRecipe.Ingredient> entry : key.entrySet()) {
            if (!used.contains(entry.getKey())) {
                throw new IllegalStateException("Symbol '" + entry.getKey() + "' is defined but not used in recipe " + id);
            }
            Item item = entry.getValue().item();
            if (item != null) {
                requireRegistered(item, id);
            }
        }
        requireRegistered(result, id);
    }

    private void requireRegistered(Item item, Identifier recipeId) {
        // Minecraft's builder makes no such check on the result or item ingredients; here an item
        // the item lookup lacks makes save throw.
        if (items.get(item.getId()).isEmpty()) {
            throw new IllegalStateException("Recipe " + recipeId + " names unregistered item " + item.getId().location());
        }
    }
}
