// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models.blockstates;

import com.google.gson.JsonObject;
import net.minecraft.world.level.block.Block;

/** The block state definition of one block: which model each state uses. */
public interface BlockStateGenerator {
    Block block();

    JsonObject toJson();
}
