// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.storage.loot.providers.number;

import com.google.gson.JsonElement;
import net.minecraft.util.RandomSource;

/** A number a loot table draws, such as a pool's rolls. */
public interface NumberProvider {
    int getInt(RandomSource random);

    JsonElement toJson();
}
