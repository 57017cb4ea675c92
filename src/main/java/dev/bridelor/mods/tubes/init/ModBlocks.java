package dev.bridelor.mods.tubes.init;

import dev.bridelor.mods.tubes.block.TubeBlock;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The deferred register for the mod's blocks, under the "tubes" namespace.
 */
public class ModBlocks
{
    public static final DeferredRegister<Block> BLOCKS = DeferredRegister.create(Registries.BLOCK, "tubes");

    /**
     * The tube does not hide its neighbours' faces, and needs an iron pickaxe to drop (see
     * ModBlockTagProvider).
     */
    public static final DeferredHolder<Block, TubeBlock> TUBE = BLOCKS.register("tube",
        registryName -> new TubeBlock(BlockBehaviour.Properties.of()
            .setId(ResourceKey.create(Registries.BLOCK, registryName))
            .strength(1.5f)
            .requiresCorrectToolForDrops()
            .noOcclusion()));
}
