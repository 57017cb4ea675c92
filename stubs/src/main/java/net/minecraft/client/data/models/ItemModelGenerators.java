// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models;

import com.google.gson.JsonObject;
import java.util.function.BiConsumer;
import net.minecraft.client.data.models.model.ModelLocationUtils;
import net.minecraft.client.data.models.model.ModelTemplate;
import net.minecraft.client.data.models.model.TextureMapping;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

/** Where a model provider puts item models and which model each item shows. */
public class ItemModelGenerators {
    private final BiConsumer<Item, Identifier> itemModelOutput;
    private final BiConsumer<Identifier, JsonObject> modelOutput;

    public ItemModelGenerators(BiConsumer<Item, Identifier> itemModelOutput, BiConsumer<Identifier, JsonObject> modelOutput) {
        this.itemModelOutput = itemModelOutput;
        this.modelOutput = modelOutput;
    }

    /** A model at item/<id> from the template with the item's own texture, shown by the item. */
    public void generateFlatItem(Item item, ModelTemplate template) {
        Identifier model = template.create(ModelLocationUtils.getModelLocation(item), TextureMapping.layer0(item), modelOutput);
        itemModelOutput.accept(item, model);
    }
}
