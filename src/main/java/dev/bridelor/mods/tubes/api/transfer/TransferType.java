package dev.bridelor.mods.tubes.api.transfer;

import dev.bridelor.mods.tubes.api.client.ITransferPayloadRenderer;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.upgrade.UpgradeDefaults;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Defines a transferable resource type (Item, Fluid, Energy, etc.).
 * Implementations provide logic for extraction, insertion, NBT persistence, and physical rules.
 *
 * @param <T> The type of payload this transfer type handles
 */
public interface TransferType<T> {
    
    // =====================================================================
    // Core Identity
    // =====================================================================
    
    /**
     * Unique registry identifier for this transfer type.
     */
    Identifier getRegistryName();
    
    /**
     * Color for this transfer type's module.
     * Default is -1 (white).
     */
    default int getModuleColor() {
        // -1 has every bit set, which is opaque white in ARGB.
        return -1;
    }
    
    // =====================================================================
    // Transfer Logic
    // =====================================================================
    
    /**
     * Check if this transfer type can extract from the given context.
     * Must check that:
     * - Source exposes correct capability for this type
     * - configured.canExtract() returns true
     * 
     * Does NOT check channel-level permissions (those are checked separately).
     *
     * @param context The transfer context
     * @return true if extraction is possible
     */
    boolean canExtract(TransferContext context);
    
    /**
     * Check if this transfer type can insert to the given context.
     * Must check that:
     * - Destination exposes correct capability for this type
     * - configured.canInsert() returns true
     * 
     * Does NOT check channel-level permissions (those are checked separately).
     *
     * @param context The transfer context
     * @return true if insertion is possible
     */
    boolean canInsert(TransferContext context);
    
    /**
     * Simulate extraction without actually extracting.
     * Used to determine how much can be extracted before committing.
     *
     * @param context The transfer context
     * @param maxOperation Maximum amount to extract
     * @return Result containing the extracted payload and amount extracted
     */
    TransferSimulationResult<T> simulateExtract(TransferContext context, long maxOperation);
    
    /**
     * Simulate insertion without actually inserting.
     * Used to determine how much can be inserted before committing.
     *
     * @param context The transfer context
     * @param payload Payload that would be inserted (from simulation)
     * @return Result containing how much was actually inserted
     */
    TransferSimulationResult<T> simulateInsert(TransferContext context, T payload);
    
    /**
     * Extract from source and insert to destination in a single operation.
     * 
     * @param source Source transfer context (for extraction)
     * @param destination Destination transfer context (for insertion)
     * @param payload Payload to transfer (from simulation)
     * @return Amount actually transferred
     */
    long commitTransfer(TransferContext source, TransferContext destination, TransferSimulationResult<T> payload);

    /**
     * Extract without inserting. Default implementation extracts nothing.
     *
     * @param source Source transfer context (for extraction)
     * @param payload Payload to extract (from simulation)
     * @return The actual extracted payload, or null if nothing was extracted
     */
    default T extractOnly(TransferContext source, TransferSimulationResult<T> payload) {
        // Null means "nothing extracted"; the default isEmpty() treats null as empty.
        return null;
    }

    /**
     * Insert without extracting. Default implementation inserts nothing.
     *
     * @param destination Destination transfer context (for insertion)
     * @param payload     The resource to insert
     * @return Amount actually inserted
     */
    default long insertOnly(TransferContext destination, T payload) {
        // 0 means nothing was inserted.
        return 0;
    }
    
    /**
     * Check if a payload is empty/null.
     *
     * @param payload The payload to check
     * @return true if payload is empty
     */
    default boolean isEmpty(T payload) {
        // Only null counts as empty here. A type whose payload has a non-null empty form must
        // override this, or such payloads count as non-empty.
        return payload == null;
    }
    
    // =====================================================================
    // Physical Limits (what the hardware can do)
    // =====================================================================
    
    /**
     * Default rate for this transfer type (used by UI sliders).
     * 
     * @return Default max amount per operation
     */
    default int getDefaultRate() {
        // By default one unit per operation.
        return 1;
    }
    
    /**
     * Format an amount for display in GUI.
     *
     * @param amount The amount to format
     * @return Human-readable string
     */
    default String formatAmount(int amount) {
        // Example: 250 formats as "250 units".
        return amount + " units";
    }
    
    // =====================================================================
    // Upgrade Capabilities (explicit and reflection-free)
    // =====================================================================
    
    /**
     * Explicit upgrade capabilities for this transfer type.
     * Provides per-direction max tiers for each upgrade type.
     * 
     * @return Upgrade capabilities describing what's supported
     */
    default UpgradeCapabilities getUpgradeCapabilities() {
        // By default every upgrade type is allowed up to its physical maximum tier, in both
        // directions. Override this to narrow it.
        EnumMap<UpgradeType, UpgradeSpec> map = new EnumMap<>(UpgradeType.class);
        for (UpgradeType ut : UpgradeType.values()) {
            // Extraction and insertion both get the same physical maximum here.
            int ex = UpgradeDefaults.getPhysicalMaxTier(ut);
            int in = UpgradeDefaults.getPhysicalMaxTier(ut);
            map.put(ut, new UpgradeSpec(ex, in));
        }
        return new UpgradeCapabilities(map);
    }
    
    /**
     * Kind of filter used by this type (for UI selection).
     */
    enum FilterKind { ITEM, FLUID, NONE }
    
    /**
     * UI hint for filter selection type.
     * @return The filter kind for this transfer type
     */
    default FilterKind getFilterKind() { 
        // NONE means the UI offers no filter picker for this type.
        return FilterKind.NONE; 
    }
    
    /**
     * Get all upgrade types that this transfer type can support.
     * Useful for UI to know which upgrade sections to show.
     * 
     * @return List of supported upgrade types
     */
    default List<UpgradeType> getAvailableUpgrades() {
        UpgradeCapabilities caps = getUpgradeCapabilities();
        List<UpgradeType> list = new ArrayList<>();
        // This fixed list sets the order shown in the UI. An upgrade type not listed here is never
        // returned, even if its spec allows it.
        UpgradeType[] order = { UpgradeType.SPEED, UpgradeType.STACK, UpgradeType.FILTER };
        for (UpgradeType ut : order) {
            UpgradeSpec spec = caps.get(ut);
            // A type is listed if either direction allows a tier above 0.
            if (spec != null && (spec.max(true) > 0 || spec.max(false) > 0)) {
                list.add(ut);
            }
        }
        return Collections.unmodifiableList(list);
    }
    
    /**
     * get() never returns null, because a missing type falls back to UpgradeSpec.EMPTY, whose max
     * is 0, giving false.
     */
    private boolean supportsUpgrades(UpgradeType type, boolean forExtraction) {
        return getUpgradeCapabilities().get(type).max(forExtraction) > 0;
    }
    
    /**
     * Convenience check for speed upgrade support.
     * @param forExtraction true for extraction, false for insertion
     * @return true if speed upgrades are supported
     */
    default boolean supportsSpeedUpgrades(boolean forExtraction) {
        return supportsUpgrades(UpgradeType.SPEED, forExtraction);
    }
    
    /**
     * Convenience check for stack upgrade support.
     * @param forExtraction true for extraction, false for insertion
     * @return true if stack upgrades are supported
     */
    default boolean supportsStackUpgrades(boolean forExtraction) {
        return supportsUpgrades(UpgradeType.STACK, forExtraction);
    }
    
    /**
     * Convenience check for filter upgrade support.
     * @param forExtraction true for extraction, false for insertion
     * @return true if filter upgrades are supported
     */
    default boolean supportsFilterUpgrades(boolean forExtraction) {
        return supportsUpgrades(UpgradeType.FILTER, forExtraction);
    }
    
    // =====================================================================
    // GUI Information
    // =====================================================================

    
    /**
     * Get GUI information for this transfer type.
     * Provides the id and display-name translation key for the GUI.
     * 
     * @return GUI information
     */
    default TransferTypeGuiInfo getGuiInfo() {
        Identifier id = getRegistryName();
        // Example: id tubes:item gives "tubes.transfertype.tubes.item.name".
        String key = "tubes.transfertype." + id.getNamespace() + "." + id.getPath() + ".name";
        return new TransferTypeGuiInfo(id, key);
    }

    // =====================================================================
    // NBT Persistence
    // =====================================================================
    
    /**
     * Serialize payload to NBT.
     *
     * @param payload The payload to serialize
     * @param provider HolderLookup provider for registry access
     * @return CompoundTag with payload data
     */
    CompoundTag serializePayload(T payload, HolderLookup.Provider provider);
    
    /**
     * Deserialize payload from NBT.
     * Returns null if data invalid or corrupt.
     *
     * @param tag CompoundTag with payload data
     * @param provider HolderLookup provider for registry access
     * @return Deserialized payload, or null if invalid
     */
    @Nullable
    T deserializePayload(CompoundTag tag, HolderLookup.Provider provider);
    
    /**
     * Get a renderer for this transfer type's payload.
     * Returns null if this type has no renderer (default).
     *
     * @return The payload renderer, or null if none
     */
    @Nullable
    default ITransferPayloadRenderer<T> getPayloadRenderer() {
        return null;
    }

    // =====================================================================
    // Config Integration
    // =====================================================================
    
    /**
     * Get the TubeTypeConfig for the tube connected to the given context,
     * or null if there is no loaded tube there or the lookup fails.
     *
     * @param context Transfer context (used to find the tube)
     * @return TubeTypeConfig if present, null otherwise
     */
    @Nullable
    default TubeTypeConfig getTubeConfig(TransferContext context) {
        try {
            // The tube is one step from the endpoint along the context direction.
            BlockPos tubePos = context.pos().relative(context.direction());
            // An unloaded tube chunk returns null without reading the block entity.
            if (!context.level().isLoaded(tubePos)) return null;
            
            BlockEntity be = context.level().getBlockEntity(tubePos);
            if (!(be instanceof TubeBlockEntity tube)) {
                return null;
            }
            
            // Determine which side of the tube this endpoint is on
            Direction side = context.direction().getOpposite();
            // The tube's side facing the endpoint is the opposite of the context direction.
            return tube.getSideConfig(side).getTypeConfig(getRegistryName());
        } catch (Exception e) {
            // Any exception, including one from the side or type config lookup, is logged at debug
            // level and returned as null. Callers see it as "no tube".
            Logger logger = LoggerFactory.getLogger(TransferType.class);
            TubesLogger.debug(logger, "Exception getting TubeConfig for type {} at {}: {}", getRegistryName(), context.pos(), e.getMessage());
            return null; // Safe fallback
        }
    }
}
