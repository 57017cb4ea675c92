// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.entity.BlockEntityTypes;
import net.minecraft.world.level.block.standin.StandInMachines;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/**
 * Mod-bus event in which capability providers are registered. Creating it registers the game's
 * own providers first (chest, hopper and crafter items), and those of the machines that stand
 * for other mods (fluid tank, energy cell), once per run.
 */
public class RegisterCapabilitiesEvent extends Event implements IModBusEvent {
    private static boolean builtInsRegistered;

    public RegisterCapabilitiesEvent() {
        synchronized (RegisterCapabilitiesEvent.class) {
            if (!builtInsRegistered) {
                builtInsRegistered = true;
                registerGameProviders();
                StandInMachines.registerCapabilities(this);
            }
        }
    }

    /** The game's own: the item slots of chests, hoppers and crafters, on every side. */
    private void registerGameProviders() {
        registerBlockEntity(Capabilities.Item.BLOCK, BlockEntityTypes.CHEST, (chest, side) -> chest.getItemHandler());
        registerBlockEntity(Capabilities.Item.BLOCK, BlockEntityTypes.HOPPER, (hopper, side) -> hopper.getItemHandler());
        registerBlockEntity(Capabilities.Item.BLOCK, BlockEntityTypes.CRAFTER, (crafter, side) -> crafter.getItemHandler());
    }

    /** Offers the capability for every block entity of the type. */
    @SuppressWarnings("unchecked")
    public <T, C, BE extends BlockEntity> void registerBlockEntity(BlockCapability<T, C> capability, BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        ICapabilityProvider<BlockEntity, C, T> erased = (ICapabilityProvider<BlockEntity, C, T>) provider;
        capability.addBlockEntityProvider(type, erased);
    }

}
