// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models.model;

import com.google.gson.JsonObject;
import java.util.List;
import java.util.Optional;
import java.util.function.BiConsumer;
import net.minecraft.resources.Identifier;

/** A model shape with a parent and the texture slots it needs; create() fills it with textures. */
public class ModelTemplate {
    private final Optional<Identifier> parent;
    private final List<TextureSlot> requiredSlots;

    public ModelTemplate(Optional<Identifier> parent, TextureSlot... requiredSlots) {
        this(parent, List.of(requiredSlots));
    }

    protected ModelTemplate(Optional<Identifier> parent, List<TextureSlot> requiredSlots) {
        this.parent = parent;
        this.requiredSlots = List.copyOf(requiredSlots);
    }

    /** Writes the model under the id to the output and returns the id. */
    public Identifier create(Identifier modelId, TextureMapping textures, BiConsumer<Identifier, JsonObject> output) {
        output.accept(modelId, createJson(textures));
        return modelId;
    }

    /** The model JSON: parent and textures; subclasses add their own parts. */
    protected JsonObject createJson(TextureMapping textures) {
        JsonObject json = new JsonObject();
        parent.ifPresent(id -> json.addProperty("parent", id.toString()));
        JsonObject texturesJson = textures.toJson(requiredSlots);
        if (!texturesJson.isEmpty()) {
            json.add("textures", texturesJson);
        }
        return json;
    }
}
