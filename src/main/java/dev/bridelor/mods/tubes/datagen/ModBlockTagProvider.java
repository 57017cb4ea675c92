/*
 * Generates block tags in the "tubes" namespace, adding the tube block by registry key to both the
 * pickaxe-mineable and iron-tool-required tags. Those two tags together set the block's harvest
 * requirement.
 */
package dev.bridelor.mods.tubes.datagen;

import dev.bridelor.mods.tubes.init.ModBlocks;

import java.util.concurrent.CompletableFuture;

import net.minecraft.core.HolderLookup;
import net.minecraft.data.PackOutput;
import net.minecraft.tags.BlockTags;
import net.neoforged.neoforge.common.data.BlockTagsProvider;

import org.jetbrains.annotations.NotNull;

public class ModBlockTagProvider extends BlockTagsProvider {
    public ModBlockTagProvider(PackOutput output, CompletableFuture<HolderLookup.Provider> lookupProvider) {
        super(output, lookupProvider, "tubes");
    }

    @Override
    protected void addTags(HolderLookup.@NotNull Provider provider) {
        // Tube block requires a pickaxe of at least iron tier to mine
        this.tag(BlockTags.MINEABLE_WITH_PICKAXE)
            .add(ModBlocks.TUBE.getKey());

        // Without this tag, any pickaxe tier would be the correct tool for the block.
        this.tag(BlockTags.NEEDS_IRON_TOOL)
            .add(ModBlocks.TUBE.getKey());
    }
}
