// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;

/** The common tags shared between mods. */
public final class Tags {
    private Tags() {
    }

    /** Common item tags. */
    public static final class Items {
        private Items() {
        }

        public static final TagKey<net.minecraft.world.item.Item> GLASS_BLOCKS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "glass_blocks"));
    }
}
