// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

/** A kind of data an item stack can carry, with the codec that saves it. */
public record DataComponentType<T>(Identifier id, Codec<T> codec) {
}
