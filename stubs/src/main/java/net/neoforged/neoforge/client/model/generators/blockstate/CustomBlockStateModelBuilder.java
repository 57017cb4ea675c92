// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.model.generators.blockstate;

import com.google.gson.JsonObject;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.model.block.CustomUnbakedBlockStateModel;

/** A block state variant that names a mod's own block state model instead of a JSON model. */
public abstract class CustomBlockStateModelBuilder {
    public abstract JsonObject toJson();

    /** A variant made of one custom unbaked model, named by the type id its codec is registered under. */
    public static class Simple extends CustomBlockStateModelBuilder {
        private final CustomUnbakedBlockStateModel model;

        public Simple(CustomUnbakedBlockStateModel model) {
            this.model = model;
        }

        @Override
        public JsonObject toJson() {
            JsonObject json = new JsonObject();
            Minecraft.getInstance().getModelManager().customModelTypes().forEach((type, codec) -> {
                if (codec == model.codec()) {
                    json.addProperty("type", type.toString());
                }
            });
            if (!json.has("type")) {
                throw new IllegalStateException("No block state model type registered for " + model.getClass().getName());
            }
            return json;
        }
    }
}
