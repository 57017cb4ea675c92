// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.standin.StandInMachines;

/** The game's own block entity types, under minecraft ids. */
public final class BlockEntityTypes {
    private BlockEntityTypes() {
    }

    public static final BlockEntityType<ChestBlockEntity> CHEST = register("chest", ChestBlockEntity::new, Blocks.CHEST);
    public static final BlockEntityType<HopperBlockEntity> HOPPER = register("hopper", HopperBlockEntity::new, Blocks.HOPPER);
    public static final BlockEntityType<CrafterBlockEntity> CRAFTER = register("crafter", CrafterBlockEntity::new, Blocks.CRAFTER);

    static {
        // The machines standing for other mods' are registered with the game's, so saved levels
        // holding them load.
        StandInMachines.bootstrap();
    }

    private static <T extends BlockEntity> BlockEntityType<T> register(String name, BlockEntityType.Factory<T> factory, Block... blocks) {
        return BuiltInRegistries.BLOCK_ENTITY_TYPE.register(Identifier.withDefaultNamespace(name), new BlockEntityType<>(factory, blocks));
    }
}
