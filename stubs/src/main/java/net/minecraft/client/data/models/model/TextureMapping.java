// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models.model;

import com.google.gson.JsonObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.world.item.Item;

/** Which texture fills each texture slot of a model. */
public class TextureMapping {
    private final Map<TextureSlot, Material> slots = new LinkedHashMap<>();
    private boolean forceTranslucent;

    /** The item's own texture, item/<id>, in layer0. */
    public static TextureMapping layer0(Item item) {
        return new TextureMapping().put(TextureSlot.LAYER0, new Material(ModelLocationUtils.getModelLocation(item)));
    }

    public TextureMapping put(TextureSlot slot, Material material) {
        slots.put(slot, material);
        return this;
    }

    /** Marks every texture of the mapping translucent. */
    public TextureMapping forceAllTranslucent() {
        this.forceTranslucent = true;
        return this;
    }

    /** The "textures" object of a model for these slots; fails when one is unset. */
    JsonObject toJson(List<TextureSlot> required) {
        JsonObject json = new JsonObject();
        for (TextureSlot slot : required) {
            Material material = slots.get(slot);
            if (material == null) {
                throw new IllegalStateException("Texture slot " + slot.id() + " is required but not set");
            }
            if (forceTranslucent) {
                JsonObject texture = new JsonObject();
                texture.addProperty("sprite", material.texture().toString());
                texture.addProperty("force_translucent", true);
                json.add(slot.id(), texture);
            } else {
                json.addProperty(slot.id(), material.texture().toString());
            }
        }
        return json;
    }
}
