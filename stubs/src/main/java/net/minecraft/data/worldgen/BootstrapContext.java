// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.data.worldgen;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;

/** What a registry bootstrap writes into: new entries of one registry, and lookups of the others. */
public interface BootstrapContext<T> {
    /** Adds an entry; a key can be registered once. */
    Holder.Reference<T> register(ResourceKey<T> key, T value);

    <S> HolderLookup.RegistryLookup<S> lookup(ResourceKey<? extends Registry<? extends S>> registryKey);
}
