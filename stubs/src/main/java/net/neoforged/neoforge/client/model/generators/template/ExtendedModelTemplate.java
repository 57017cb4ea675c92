// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.model.generators.template;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import java.util.Optional;
import net.minecraft.client.data.models.model.ModelTemplate;
import net.minecraft.client.data.models.model.TextureMapping;
import net.minecraft.client.data.models.model.TextureSlot;
import net.minecraft.resources.Identifier;

/** A model template that also carries its own cuboid elements. */
public class ExtendedModelTemplate extends ModelTemplate {
    private final List<JsonObject> elements;

    ExtendedModelTemplate(Optional<Identifier> parent, List<TextureSlot> requiredSlots, List<JsonObject> elements) {
        super(parent, requiredSlots);
        this.elements = List.copyOf(elements);
    }

    /**
     * Writes only parent, textures and elements; NeoForge's template can also write render type
     * and display transforms.
     */
    @Override
    protected JsonObject createJson(TextureMapping textures) {
        JsonObject json = super.createJson(textures);
        if (!elements.isEmpty()) {
            JsonArray array = new JsonArray();
            elements.forEach(element -> array.add(element.deepCopy()));
            json.add("elements", array);
        }
        return json;
    }
}
