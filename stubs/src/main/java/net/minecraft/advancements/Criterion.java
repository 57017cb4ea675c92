// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.advancements;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import net.minecraft.resources.Identifier;

/** One condition of an advancement: a trigger and the items it waits for. */
public record Criterion(Identifier trigger, List<Identifier> items) {
    public JsonObject toJson() {
        JsonObject json = new JsonObject();
        json.addProperty("trigger", trigger.toString());
        JsonArray itemIds = new JsonArray();
        items.forEach(id -> itemIds.add(id.toString()));
        JsonObject conditions = new JsonObject();
        conditions.add("items", itemIds);
        json.add("conditions", conditions);
        return json;
    }
}
