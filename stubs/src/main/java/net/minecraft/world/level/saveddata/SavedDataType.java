// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import java.util.function.Function;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;

/** How one kind of saved data is made fresh and read from and written to disk. */
public record SavedDataType<T extends SavedData>(Identifier id, Function<Level, T> constructor,
                                                 Function<Level, Codec<T>> codec, Object dataFixType) {
}
