package dev.bridelor.mods.tubes.api.transfer;

import dev.bridelor.mods.tubes.transfer.types.EnergyTransferType;
import dev.bridelor.mods.tubes.transfer.types.FluidTransferType;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

/**
 * Registers all built-in transfer types for Tubes.
 * 
 * <p>This class is responsible for registering the default transfer types
 * (Item, Fluid, Energy) with the TransferTypeRegistry during mod initialization.
 * 
 * <p>Third-party mods should NOT call this class - instead, they should register
 * their own TransferType implementations using TransferTypeRegistry.register().
 */
public final class BuiltInTransferTypes {
    
    private BuiltInTransferTypes() {
        // Prevent instantiation
    }
    
    /**
     * Registers all built-in transfer types with the TransferTypeRegistry.
     * This method should be called during mod initialization.
     * 
     * <p>Note: The TransferTypeRegistry should be frozen AFTER this method is called.
     */
    public static void registerAll() {
        // Each built-in type registers itself here. Tubes calls this once, immediately before
        // TransferTypeRegistry.freeze().
        ItemTransferType.register();
        FluidTransferType.register();
        EnergyTransferType.register();
    }
}
