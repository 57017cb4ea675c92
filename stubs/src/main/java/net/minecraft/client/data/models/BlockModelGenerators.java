// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models;

import com.google.gson.JsonObject;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import net.minecraft.client.data.models.blockstates.BlockStateGenerator;
import net.minecraft.resources.Identifier;

/** Where a model provider puts block state definitions and block models. */
public class BlockModelGenerators {
    public final Consumer<BlockStateGenerator> blockStateOutput;
    public final BiConsumer<Identifier, JsonObject> modelOutput;

    public BlockModelGenerators(Consumer<BlockStateGenerator> blockStateOutput, BiConsumer<Identifier, JsonObject> modelOutput) {
        this.blockStateOutput = blockStateOutput;
        this.modelOutput = modelOutput;
    }
}
