// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.Tag;

/** Serialization operations that also carry registry access. */
public class RegistryOps<T> implements DynamicOps<T> {
    private final DynamicOps<T> delegate;
    private final HolderLookup.Provider registries;

    public RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider registries) {
        this.delegate = delegate;
        this.registries = registries;
    }

    public HolderLookup.Provider registries() {
        return registries;
    }

    @Override
    public T fromTag(Tag tag) {
        return delegate.fromTag(tag);
    }

    @Override
    public Tag toTag(T value) {
        return delegate.toTag(value);
    }
}
