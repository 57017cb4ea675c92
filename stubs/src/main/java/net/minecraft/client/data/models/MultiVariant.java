// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models;

import com.google.gson.JsonObject;
import net.neoforged.neoforge.client.model.generators.blockstate.CustomBlockStateModelBuilder;

/** The model a block state variant uses; here a mod's custom block state model. */
public final class MultiVariant {
    private final CustomBlockStateModelBuilder custom;

    private MultiVariant(CustomBlockStateModelBuilder custom) {
        this.custom = custom;
    }

    public static MultiVariant of(CustomBlockStateModelBuilder custom) {
        return new MultiVariant(custom);
    }

    public JsonObject toJson() {
        return custom.toJson();
    }
}
