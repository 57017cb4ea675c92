/*
 * Generates item tags in the "tubes" namespace; its only entry adds the tube item, by registry
 * key, to CLUSTER_MAX_HARVESTABLES.
 */
package dev.bridelor.mods.tubes.datagen;

import dev.bridelor.mods.tubes.init.ModItems;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.ItemTags;
import net.neoforged.neoforge.common.data.ItemTagsProvider;

public class ModItemTagProvider extends ItemTagsProvider {
    public ModItemTagProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider) {
        super(output, lookupProvider, "tubes");
    }

    @Override
    protected void addTags(HolderLookup.Provider provider) {
        // Add the tube item to the cluster max harvestables tag
        this.tag(ItemTags.CLUSTER_MAX_HARVESTABLES)
            .add(ModItems.TUBE.getKey());
    }
}
