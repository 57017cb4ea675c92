// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.event;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.model.block.CustomUnbakedBlockStateModel;

/** Posted on the mod bus so a mod can register its block state model types (by the "type" id of blockstate files). */
public class RegisterBlockStateModels extends Event implements IModBusEvent {
    private final ModelManager models;

    /** Registers into the client's model manager. */
    public RegisterBlockStateModels() {
        this(Minecraft.getInstance().getModelManager());
    }

    public RegisterBlockStateModels(ModelManager models) {
        this.models = models;
    }

    public void registerModel(Identifier type, MapCodec<? extends CustomUnbakedBlockStateModel> codec) {
        models.registerCustomModelType(type, codec);
    }
}
