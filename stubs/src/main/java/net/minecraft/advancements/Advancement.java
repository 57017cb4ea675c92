// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.advancements;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** An advancement: done when any of its criteria is met; it may unlock recipes. */
public record Advancement(Optional<Identifier> parent, Map<String, Criterion> criteria, List<Identifier> recipeRewards) {
    /** The advancement as data pack JSON. */
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        parent.ifPresent(id -> json.addProperty("parent", id.toString()));
        JsonObject criteriaJson = new JsonObject();
        criteria.forEach((name, criterion) -> criteriaJson.add(name, criterion.toJson()));
        json.add("criteria", criteriaJson);
        JsonArray anyOf = new JsonArray();
        criteria.keySet().forEach(anyOf::add);
        JsonArray requirements = new JsonArray();
        requirements.add(anyOf);
        json.add("requirements", requirements);
        if (!recipeRewards.isEmpty()) {
            JsonArray recipes = new JsonArray();
            recipeRewards.forEach(id -> recipes.add(id.toString()));
            JsonObject rewards = new JsonObject();
            rewards.add("recipes", recipes);
            json.add("rewards", rewards);
        }
        return json;
    }
}
