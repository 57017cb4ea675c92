/*
 * Registers the tube block entity type in the "tubes" namespace through a deferred register, which
 * only takes effect once attached to the mod event bus.
 */
package dev.bridelor.mods.tubes.init;

import dev.bridelor.mods.tubes.block.TubeBlockEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModBlockEntities
{
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, "tubes");

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TubeBlockEntity>> TUBE =
        BLOCK_ENTITIES.register("tube",
            () -> new BlockEntityType<>(TubeBlockEntity::new, ModBlocks.TUBE.get()));
}
