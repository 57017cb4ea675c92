package dev.bridelor.mods.tubes.block;

import com.mojang.serialization.DataResult;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.client.model.ConnectionType;
import dev.bridelor.mods.tubes.client.model.TubeModelProperty;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket;
import dev.bridelor.mods.tubes.init.ModBlockEntities;
import dev.bridelor.mods.tubes.network.TubesNetworkManager;
import dev.bridelor.mods.tubes.network.filter.FilterMode;
import dev.bridelor.mods.tubes.upgrade.TubeModule;
import dev.bridelor.mods.tubes.upgrade.TubeUpgradeManager;
import dev.bridelor.mods.tubes.upgrade.UpgradeDefaults;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;
import dev.bridelor.mods.tubes.util.CapabilitySidedCache;
import dev.bridelor.mods.tubes.util.TubeConnectionUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemUtil;

import org.jetbrains.annotations.Nullable;

/**
 * Block entity for the tube block.
 * Supports configurable sides with transfer modes, priorities, and round-robin settings.
 * Multiple transfer types can be active per side simultaneously (e.g., items and fluids)
 */
public class TubeBlockEntity extends BlockEntity {

    private static final Direction[] DIRECTIONS = Direction.values();
    private static final String TAG_SHAPE_INDEX = "shapeIndex";
    private static final String TAG_TUBE_MASK = "tubeMask";
    private static final String TAG_ENDPOINT_MASK = "endpointMask";

    /**
     * Per-side configuration storage - holds independent settings for each transfer type.
     */
    private final Map<Direction, TubeSideConfig> sideConfigs = new EnumMap<>(Direction.class);

    /**
     * Modules attached to each side. A side can have at most one module per transfer type.
     * Structure: direction -> (type identifier -> module stack)
     */
    private final Map<Direction, Map<Identifier, ItemStack>> attachedModules = new EnumMap<>(Direction.class);

    // Cached shape index for model selection (updated on block update)
    private int cachedShapeIndex = -1;
    // Bitmasks for tube and endpoint connections per direction
    private int cachedTubeMask = 0;
    private int cachedEndpointMask = 0;

    // Flag to prevent recursive connection updates
    private boolean updatingConnections = false;

    // Flag to prevent recursive neighbor change handling
    private boolean handlingNeighborChange = false;

    // Dirty-flag caches for detecting changes every tick
    private CapabilitySidedCache<?> itemCache;
    private CapabilitySidedCache<?> fluidCache;
    private CapabilitySidedCache<?> energyCache;

    public CapabilitySidedCache<?> getItemCache() {
        return itemCache;
    }

    public CapabilitySidedCache<?> getFluidCache() {
        return fluidCache;
    }

    public CapabilitySidedCache<?> getEnergyCache() {
        return energyCache;
    }

    /**
     * Returns true if any capability cache has detected a change since the last sync.
     */
    public boolean hasAnyCacheDirty() {
        // A null cache counts as clean, so on the client this always returns false.
        return (itemCache != null && itemCache.isDirty())
                || (fluidCache != null && fluidCache.isDirty())
                || (energyCache != null && energyCache.isDirty());
    }

    // Transfer activity tracking
    private final Map<Direction, Map<Identifier, Long>> transferActivity = new EnumMap<>(Direction.class);
    public static final int ACTIVITY_DECAY_TICKS = 10;
    // Don't sync more than every N ticks (4 ticks = 5 updates/second)
    private long lastActivitySyncTick = 0;
    private static final int ACTIVITY_SYNC_INTERVAL = 4;
    // Track if we had activity on the last check (to detect when activity stops)
    private boolean hadActivityLastCheck = false;

    public enum TransferMode {
        DISABLED,
        INSERT,
        EXTRACT,
        BOTH
    }

    public TubeBlockEntity(BlockPos pos, BlockState blockState) {
        super(ModBlockEntities.TUBE.get(), pos, blockState);
        // Every direction gets an entry in all three maps here, and nothing shown removes one.
        // Methods such as hasModule and getAttachedModules read map.get(side) without a null check
        // and rely on this.
        for (Direction dir : DIRECTIONS) {
            TubeSideConfig sideConfig = new TubeSideConfig();
            // Gives each side config a back reference to this block entity.
            sideConfig.setOwningBlockEntity(this);
            sideConfigs.put(dir, sideConfig);
            attachedModules.put(dir, new HashMap<>());
            transferActivity.put(dir, new HashMap<>());
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        // -1 marks a shape index not yet computed from neighbours. getModelData and the client
        // fallback both treat a negative value as missing.
        this.cachedShapeIndex = input.getIntOr(TAG_SHAPE_INDEX, -1);
        this.cachedTubeMask = input.getIntOr(TAG_TUBE_MASK, 0);
        this.cachedEndpointMask = input.getIntOr(TAG_ENDPOINT_MASK, 0);

        HolderLookup.Provider registries = input.lookup();

        // Load per-side configurations
        input.read("sides", CompoundTag.CODEC).ifPresent(sidesTag -> {
            loadSideConfigs(sidesTag, registries);
        });

        // Load attached modules
        input.read("attachedModules", CompoundTag.CODEC).ifPresent(modulesTag -> {
            loadAttachedModules(modulesTag, registries);
        });
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt(TAG_SHAPE_INDEX, this.cachedShapeIndex);
        output.putInt(TAG_TUBE_MASK, this.cachedTubeMask);
        output.putInt(TAG_ENDPOINT_MASK, this.cachedEndpointMask);

        HolderLookup.Provider registries = this.level != null ? this.level.registryAccess() : null;
        // Without a level there is no registry access, so sides and modules are left out of the
        // saved data. On load the matching reads find nothing, and the constructor defaults stay
        // in place.
        if (registries == null) {
            // Cannot serialize without registry access - but still save the other data
            return;
        }

        // Save per-side configurations
        output.store("sides", CompoundTag.CODEC, saveSideConfigs(registries));

        // Save attached modules
        output.store("attachedModules", CompoundTag.CODEC, saveAttachedModules(registries));
    }

    /**
     * Returns the NBT data to send to clients when chunks load.
     * Must include sides config and modules so the client has correct state.
     */
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // The sides and modules are written again below with the given registries. This way they
        // reach the client even when saveAdditional returned early for lack of a level.
        CompoundTag tag = saveCustomOnly(registries);

        // Include side configurations - CRITICAL for client to know what modes to render
        tag.put("sides", saveSideConfigs(registries));

        // Include attached modules - needed for rendering
        tag.put("attachedModules", saveAttachedModules(registries));

        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level instanceof ServerLevel serverLevel) {
            TubesNetworkManager manager = TubesNetworkManager.get(serverLevel);
            // Register this tube position in the global registry
            manager.registerTube(worldPosition);
            detectAndRegisterEndpoints(serverLevel, manager);

            // Initialize capability caches for dirty-flag endpoint detection
            this.itemCache = new CapabilitySidedCache<>(this, Capabilities.Item.BLOCK);
            this.fluidCache = new CapabilitySidedCache<>(this, Capabilities.Fluid.BLOCK);
            this.energyCache = new CapabilitySidedCache<>(this, Capabilities.Energy.BLOCK);
        }
        // Handle updates on loading to ensure connections and model data are correct
        notifyConnectionChanged();
    }

    @Override
    public void handleUpdateTag(ValueInput input) {
        super.handleUpdateTag(input);
        this.requestModelDataUpdate();
        if (this.level != null) {
            BlockState state = this.getBlockState();
            // UPDATE_CLIENTS sends the update to clients. Here it forces the client to re-render
            // with the new model data.
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void onDataPacket(Connection connection, ValueInput input) {
        super.onDataPacket(connection, input);

        if (this.level != null) {
            HolderLookup.Provider registries = this.level.registryAccess();
            CompoundTag tag = this.getUpdateTag(registries);

            // Explicitly load sides config and modules
            CompoundTag sidesTag = tag.getCompoundOrEmpty("sides");
            loadSideConfigs(sidesTag, registries);

            CompoundTag modulesTag = tag.getCompoundOrEmpty("attachedModules");
            loadAttachedModules(modulesTag, registries);
        }

        // Now request model data update
        this.requestModelDataUpdate();

        // Trigger block update to refresh render
        if (this.level != null) {
            BlockState state = this.getBlockState();
            this.level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);
        }
    }

    // ==================== Per-Side Configuration ====================

    /**
     * Gets the side configuration for a specific direction
     */
    public TubeSideConfig getSideConfig(Direction direction) {
        return sideConfigs.get(direction);
    }

    /**
     * Iterates over all registered transfer types and applies an action to each non-null TubeTypeConfig
     * for a given side. Consolidates the repetitive pattern of getting the side config, iterating
     * over all transfer types, retrieving their TubeTypeConfig, null-checking, and performing an action.
     *
     * @param sideConfig the side configuration to iterate over
     * @param action     the action to perform on each non-null TubeTypeConfig
     */
    private static void forEachTypeConfig(TubeSideConfig sideConfig, Consumer<TubeTypeConfig> action) {
        // Types that have no config on this side are skipped without error.
        for (TransferType<?> type : TransferTypeRegistry.getAll().values()) {
            TubeTypeConfig typeConfig = sideConfig.getTypeConfig(type.getRegistryName());
            if (typeConfig != null) {
                action.accept(typeConfig);
            }
        }
    }

    /**
     * Called when an upgrade is inserted into or removed from a type config's upgrade slots.
     * Marks this block entity dirty, syncs to clients, and updates the network upgrade manager.
     */
    public void onUpgradeChanged() {
        // Order: mark for saving, then send to clients, then push the new tiers to the network
        // upgrade manager.
        setChanged();
        syncToClients();
        syncUpgradesToNetwork();
    }

    /**
     * Returns the connection type for the specified side of this tube.
     * Checks for neighboring tubes and endpoints using the unified support registry.
     *
     * @param direction The side to check
     * @return Connection type for that side
     */
    public ConnectionType getConnectionType(Direction direction) {
        if (level == null) return ConnectionType.NONE;

        // Check for neighboring tube (handshake validation)
        if (TubeConnectionUtil.hasNeighboringTube(level, worldPosition, direction)) {
            return ConnectionType.TUBE;
        }

        BlockPos neighborPos = worldPosition.relative(direction);

        // Check if any transfer type has support at this position (endpoint detection)
        if (level instanceof ServerLevel serverLevel) {
            // Get the side of the neighbor that faces this tube
            Direction neighborSide = direction.getOpposite();
            if (TransferTypeRegistry.hasSupportAtSide(serverLevel, neighborPos, neighborSide)) {
                return ConnectionType.ENDPOINT;
            }
        }

        return ConnectionType.NONE;
    }

    /**
     * Calculates the shape index based on connections.
     *
     * @return Shape index (0-63)
     */
    public int getShapeIndex() {
        // On client, use the server-sent cached value when it is valid
        if (this.level != null && this.level.isClientSide() && this.cachedShapeIndex >= 0) {
            // The client never checks for endpoints (see getConnectionType), so computing the
            // index locally would lose every endpoint arm. Until the server has sent a value
            // (still -1), it falls back to tube-only detection.
            return this.cachedShapeIndex;
        }

        int index = 0;
        // Check all 6 directions for connections
        for (Direction dir : DIRECTIONS) {
            ConnectionType type = getConnectionType(dir);
            // Count both TUBE and ENDPOINT as having an extension
            if (type.hasExtension()) {
                // One bit per Direction ordinal (DOWN=0, UP=1, NORTH=2, SOUTH=3, WEST=4, EAST=5).
                // For example, arms on DOWN and EAST give 1 | 32 = 33. All six give 63, which is
                // why the range is 0-63.
                index |= 1 << dir.ordinal();
            }
        }
        return index;
    }

    // ==================== Module Management ====================

    /**
     * Checks if a module of a specific type is attached to the given side.
     */
    public boolean hasModule(Direction side, Identifier typeId) {
        Map<Identifier, ItemStack> sideModules = attachedModules.get(side);
        ItemStack stack = sideModules.get(typeId);
        return stack != null && !stack.isEmpty();
    }

    /**
     * Gets read-only map of attached modules for a side.
     */
    public Map<Identifier, ItemStack> getAttachedModules(Direction side) {
        return Collections.unmodifiableMap(attachedModules.get(side));
    }

    /**
     * Returns the ModelData for this tube.
     * Uses the cached shape index when valid, otherwise computes it via getShapeIndex().
     */
    public ModelData getModelData() {
        int shapeIndex = cachedShapeIndex >= 0 ? cachedShapeIndex : getShapeIndex();

        // Compute module colors per endpoint side for glow overlay
        // Skip module color computation if no endpoints exist
        Map<Direction, int[]> moduleColors = Collections.emptyMap();
        // Colours are only computed for sides in the endpoint mask. Modules on any other side get
        // no glow entry, and sides whose colour array would be empty are left out of the map.
        if (cachedEndpointMask != 0) {
            moduleColors = new EnumMap<>(Direction.class);
            for (Direction dir : DIRECTIONS) {
                if ((cachedEndpointMask & (1 << dir.ordinal())) != 0) {
                    int[] colors = computeModuleColors(attachedModules.get(dir));
                    if (colors.length > 0) {
                        moduleColors.put(dir, colors);
                    }
                }
            }
        }

        return ModelData.builder()
                .with(TubeModelProperty.SHAPE_INDEX, shapeIndex)
                .with(TubeModelProperty.TUBE_MASK, cachedTubeMask)
                .with(TubeModelProperty.ENDPOINT_MASK, cachedEndpointMask)
                .with(TubeModelProperty.MODULE_COLORS, moduleColors)
                .build();
    }

    /**
     * Updates the cached shape index and connection masks.
     * @return true if the cache changed and block entity data should be saved (mutation)
     */
    private boolean updateConnectionCache() {
        int oldShapeIndex = this.cachedShapeIndex;
        int oldTubeMask = this.cachedTubeMask;
        int oldEndpointMask = this.cachedEndpointMask;

        int tubeMask = 0;
        int endpointMask = 0;
        for (Direction direction : Direction.values()) {
            ConnectionType type = getConnectionType(direction);
            if (type == ConnectionType.TUBE) {
                tubeMask |= (1 << direction.ordinal());
            } else if (type == ConnectionType.ENDPOINT) {
                endpointMask |= (1 << direction.ordinal());
            }
        }

        // On the server getShapeIndex always recomputes from the neighbours rather than returning
        // the cached value, so this picks up the new connections.
        this.cachedShapeIndex = getShapeIndex();
        this.cachedTubeMask = tubeMask;
        this.cachedEndpointMask = endpointMask;

        // Reports a change only when a value differs, so unchanged neighbour updates do not mark
        // the chunk for saving.
        return oldShapeIndex != this.cachedShapeIndex
            || oldTubeMask != this.cachedTubeMask
            || oldEndpointMask != this.cachedEndpointMask;
    }

    /**
     * Refreshes the connection cache (server side), requests a model data update and sends a block update.
     */
    public void notifyConnectionChanged() {
        if (level == null) return;

        // Prevent recursive calls
        if (updatingConnections) return;
        updatingConnections = true;

        if (!level.isClientSide()) {
            boolean changed = updateConnectionCache();
            if (changed) {
                this.setChanged();
            }
        }

        this.requestModelDataUpdate();
        
        BlockState state = this.getBlockState();
        // UPDATE_CLIENTS sends the block update to clients, who then rebuild the model from the new data.
        level.sendBlockUpdated(this.worldPosition, state, state, Block.UPDATE_CLIENTS);

        updatingConnections = false;
    }

    /**
     * Detects endpoints around this tube using all registered transfer types
     * and registers them with the network manager for caching.
     */
    private void detectAndRegisterEndpoints(ServerLevel level, TubesNetworkManager manager) {
        for (Direction direction : DIRECTIONS) {
            BlockPos neighborPos = worldPosition.relative(direction);
            // Skip if there's a neighboring tube (shares the network)
            if (TubeConnectionUtil.hasNeighboringTube(level, worldPosition, direction)) {
                continue;
            }
            // Check if any transfer type has support at this position
            Direction neighborSide = direction.getOpposite();
            if (TransferTypeRegistry.hasSupportAtSide(level, neighborPos, neighborSide)) {
                // Register endpoint position with network manager
                manager.registerEndpoint(neighborPos, worldPosition);
                // Invalidate any stale capability cache
                TransferTypeRegistry.invalidateEndpoint(level, neighborPos);
            }
        }
    }

    /**
     * Called when a neighbor block changes.
     * Updates connection cache and syncs to clients.
     */
    public void onNeighborChanged() {
        if (!(level instanceof ServerLevel serverLevel)) return;

        // Prevent recursive calls
        if (handlingNeighborChange) return;
        handlingNeighborChange = true;

        try {
            // Snapshot the endpoint bitmask from the last connection cache update
            int previousEndpointMask = this.cachedEndpointMask;

            // Compute current endpoint mask from fresh neighbor checks
            int currentEndpointMask = 0;
            for (Direction dir : DIRECTIONS) {
                if (getConnectionType(dir) == ConnectionType.ENDPOINT) {
                    currentEndpointMask |= (1 << dir.ordinal());
                }
            }

            // Any side that was an endpoint but no longer is
            for (Direction dir : DIRECTIONS) {
                boolean wasEndpoint = (previousEndpointMask & (1 << dir.ordinal())) != 0;
                boolean isEndpoint = (currentEndpointMask & (1 << dir.ordinal())) != 0;
                // Only sides that stop being endpoints are handled. A side that turns from an
                // endpoint into a tube connection also counts, since the current mask holds
                // ENDPOINT sides only. When dropping on disconnect is turned off in config,
                // nothing is dropped and resetSideSettings returns early, so modules and settings
                // then stay on a side with no endpoint.
                if (wasEndpoint && !isEndpoint) {
                    if (TubesConfig.shouldDropUpgradesOnDisconnect()) {
                        dropUpgradesForSide(serverLevel, worldPosition, dir);
                        dropModulesForSide(serverLevel, worldPosition, dir);
                    }
                    resetSideSettings(dir);
                    // Invalidate cached capabilities so the new state is seen immediately
                    TransferTypeRegistry.invalidateEndpoint(serverLevel, worldPosition.relative(dir));
                }
            }

            notifyConnectionChanged();
        } finally {
            handlingNeighborChange = false;
        }
    }

    // ==================== Module Insertion/Extraction ====================

    /**
     * Result of attempting to attach a module.
     */
    public enum AttachResult {
        SUCCESS,
        NO_ENDPOINT,        // Side is not connected to an endpoint
        ALREADY_ATTACHED,   // Module of this type already on this side
        INVALID             // Not a valid module
    }

    /**
     * Attaches a module to a side.
     *
     * @param side        The side to attach to
     * @param moduleStack The module item stack
     * @return Result of the attach operation
     */
    public AttachResult attachModule(Direction side, ItemStack moduleStack) {
        // The checks run in a fixed order: an invalid item comes first, then a missing endpoint,
        // then a duplicate. A non-module on a tube side therefore reports INVALID.
        if (moduleStack.isEmpty() || !(moduleStack.getItem() instanceof TubeModule module)) {
            return AttachResult.INVALID;
        }

        // Check if side is connected to an endpoint (not just a tube)
        if (getConnectionType(side) != ConnectionType.ENDPOINT) {
            return AttachResult.NO_ENDPOINT;
        }

        Identifier typeId = module.getTransferTypeId();
        Map<Identifier, ItemStack> sideModules = attachedModules.get(side);

        // Check if already has module of this type
        if (sideModules.containsKey(typeId) && !sideModules.get(typeId).isEmpty()) {
            return AttachResult.ALREADY_ATTACHED;
        }

        // Attach the module (copy to avoid external modification)
        sideModules.put(typeId, moduleStack.copy());

        // Restore the module's saved config back to the side's TubeTypeConfig
        if (level != null) {
            // Only mode, priority and round-robin are restored from the module. Filters and
            // upgrades on the side config are left as they are.
            TubeTypeConfig typeConfig = getSideConfig(side).getTypeConfig(typeId);
            if (typeConfig != null) {
                TubeTypeConfig moduleConfig = TubeModule.readTypeConfig(moduleStack, level.registryAccess());
                typeConfig.mode = moduleConfig.mode;
                typeConfig.priority = moduleConfig.priority;
                typeConfig.roundRobin = moduleConfig.roundRobin;
            }
        }

        setChanged();
        syncToClients();
        // Mark network dirty to refresh next time we visit
        if (level instanceof ServerLevel serverLevel) {
            TubesNetworkManager.get(serverLevel).markNetworkDirty(worldPosition);
            // Invalidate cached capabilities at the endpoint position
            BlockPos neighborPos = worldPosition.relative(side);
            TransferTypeRegistry.invalidateEndpoint(serverLevel, neighborPos);
        }
        // Refreshes the module glow. The colours are only visible when this side is in the cached
        // endpoint mask.
        this.requestModelDataUpdate();
        return AttachResult.SUCCESS;
    }

    /**
     * Forces a block update packet to be sent to clients.
     */
    public void syncToClients() {
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Result of detaching a module, including type identifier and any installed upgrades.
     */
    public record DetachResult(ItemStack module, List<ItemStack> upgrades, @Nullable Identifier typeId) {
        @Nullable
        public Identifier typeId() {
            return typeId;
        }

        /**
         * typeId is null only for this empty result. Callers should check the module stack or the
         * id before use.
         */
        public static final DetachResult EMPTY = new DetachResult(ItemStack.EMPTY, List.of(), null);
    }

    /**
     * Detaches a specific module by its transfer type identifier.
     * Returns the module ItemStack and any installed upgrades.
     * 
     * @param side   The side to detach from
     * @param typeId The transfer type identifier of the module to detach
     * @return DetachResult containing the module and any upgrades for that module, or EMPTY
     */
    public DetachResult detachModuleWithUpgrades(Direction side, Identifier typeId) {
        Map<Identifier, ItemStack> sideModules = attachedModules.get(side);
        
        // The entry is removed before the emptiness check, so a lookup that finds nothing still
        // leaves no entry behind.
        ItemStack moduleStack = sideModules.remove(typeId);
        if (moduleStack == null || moduleStack.isEmpty()) {
            return DetachResult.EMPTY;
        }

        // Extract any upgrades from the corresponding TubeTypeConfig
        List<ItemStack> upgrades = new ArrayList<>();
        TubeTypeConfig typeConfig = getSideConfig(side).getTypeConfig(typeId);
        if (typeConfig != null) {
            for (int i = 0; i < typeConfig.upgradeSlots.size(); i++) {
                ItemStack upgradeStack = ItemUtil.getStack(typeConfig.upgradeSlots, i);
                if (!upgradeStack.isEmpty()) {
                    // The copy is taken before the slot is cleared, so the returned list still
                    // holds the items after the slot is emptied.
                    upgrades.add(upgradeStack.copy());
                    // Clear the slot
                    typeConfig.upgradeSlots.set(i, ItemResource.EMPTY, 0);
                }
            }
        }

        // Save the current config into the module stack before detaching
        if (level != null && typeConfig != null) {
            TubeModule.writeTypeConfig(moduleStack, typeConfig, level.registryAccess());
        }

        // Reset the detached type's settings to defaults
        if (typeConfig != null) {
            // These are the same defaults as resetSideSettings: mode BOTH, priority 50,
            // round-robin off. Unlike that method, filter data is kept here.
            typeConfig.mode = TransferMode.BOTH;
            typeConfig.priority = TubesConfig.DEFAULT_PRIORITY;
            typeConfig.roundRobin = false;
        }

        setChanged();
        syncToClients();
        // Mark network dirty and invalidate endpoint cache
        if (level instanceof ServerLevel serverLevel) {
            TubesNetworkManager.get(serverLevel).markNetworkDirty(worldPosition);
            BlockPos neighborPos = worldPosition.relative(side);
            TransferTypeRegistry.invalidateEndpoint(serverLevel, neighborPos);
        }
        this.requestModelDataUpdate();
        return new DetachResult(moduleStack, upgrades, typeId);
    }

    /**
     * Detaches any module from the specified side.
     * Returns the module that was removed, and handles upgrade extraction.
     */
    public DetachResult detachNextModuleWithUpgrades(Direction side) {
        Map<Identifier, ItemStack> sideModules = attachedModules.get(side);
        
        if (sideModules.isEmpty()) {
            return DetachResult.EMPTY;
        }

        // Get the first module type (sorted by identifier for consistency)
        Identifier firstId = sideModules.keySet().stream()
            .sorted(Comparator.comparing(Identifier::toString))
            .findFirst()
            .orElse(null);

        if (firstId == null) {
            return DetachResult.EMPTY;
        }

        return detachModuleWithUpgrades(side, firstId);
    }

    /**
     * Checks if any module is attached to a side.
     */
    public boolean hasAnyModule(Direction side) {
        Map<Identifier, ItemStack> sideModules = attachedModules.get(side);
        return sideModules.values().stream().anyMatch(stack -> !stack.isEmpty());
    }

    /**
     * Computes per-module colors from a side's attached modules.
     * Used to populate the MODULE_COLORS model data property.
     *
     * @return Sorted array of ARGB colors (sorted by transfer type identifier for consistent ordering)
     */
    private static int[] computeModuleColors(Map<Identifier, ItemStack> sideModules) {
        if (sideModules == null || sideModules.isEmpty()) {
            return new int[0];
        }
        // The order follows the natural order of Identifier, so the colours line up the same way
        // on every rebuild. A type that is not in the registry yields -1 (0xFFFFFFFF).
        return sideModules.keySet().stream()
                .sorted()
                .map(typeId -> TransferTypeRegistry.get(typeId)
                        .map(TransferType::getModuleColor)
                        .orElse(-1))
                .mapToInt(Integer::intValue)
                .toArray();
    }

    // ==================== NBT Serialization ====================

    /**
     * Loads per-side configurations from NBT.
     */
    private void loadSideConfigs(CompoundTag sidesTag, HolderLookup.Provider registries) {
        if (sidesTag == null || registries == null) {
            return;
        }

        for (Direction dir : DIRECTIONS) {
            // Sides missing from the tag keep their current configuration rather than being reset.
            if (sidesTag.contains(dir.getName())) {
                CompoundTag sideTag = sidesTag.getCompoundOrEmpty(dir.getName());
                if (sideTag != null) {
                    sideConfigs.get(dir).load(sideTag, registries);
                }
            }
        }
    }

    /**
     * Saves per-side configurations to NBT.
     */
    private CompoundTag saveSideConfigs(HolderLookup.Provider registries) {
        CompoundTag sidesTag = new CompoundTag();
        for (Direction dir : DIRECTIONS) {
            sidesTag.put(dir.getName(), sideConfigs.get(dir).save(registries));
        }
        return sidesTag;
    }

    /**
     * Loads attached modules from NBT.
     */
    private void loadAttachedModules(CompoundTag modulesTag, HolderLookup.Provider registries) {
        if (modulesTag == null || registries == null) {
            return;
        }

        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);

        for (Direction dir : DIRECTIONS) {
            Map<Identifier, ItemStack> sideModules = attachedModules.get(dir);
            // Every side is cleared before reading, so a side missing from the tag ends up with no
            // modules. This matches saveAttachedModules, which leaves out empty sides.
            sideModules.clear();

            if (modulesTag.contains(dir.getName())) {
                CompoundTag sideModulesTag = modulesTag.getCompoundOrEmpty(dir.getName());
                if (sideModulesTag != null) {
                    // Each key is a type identifier string, value is the module ItemStack
                    for (String key : sideModulesTag.keySet()) {
                        // Keys that are not valid identifiers, and stacks that fail to decode or
                        // decode as empty, are skipped without error. The module is then lost from
                        // this tube.
                        Identifier typeId = Identifier.tryParse(key);
                        if (typeId != null) {
                            // Parse the ItemStack directly from its NBT representation
                            Tag itemTag = sideModulesTag.get(key);
                            DataResult<ItemStack> decoded = ItemStack.CODEC.parse(ops, itemTag);
                            ItemStack moduleStack = decoded.result().orElse(ItemStack.EMPTY);
                            if (!moduleStack.isEmpty()) {
                                sideModules.put(typeId, moduleStack);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Saves attached modules to NBT.
     */
    private CompoundTag saveAttachedModules(HolderLookup.Provider registries) {
        CompoundTag modulesTag = new CompoundTag();
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);

        for (Direction dir : DIRECTIONS) {
            Map<Identifier, ItemStack> sideModules = attachedModules.get(dir);
            if (!sideModules.isEmpty()) {
                CompoundTag sideModulesTag = new CompoundTag();
                for (Map.Entry<Identifier, ItemStack> entry : sideModules.entrySet()) {
                    if (!entry.getValue().isEmpty()) {
                        // Serialize the ItemStack directly to its standard NBT representation (id, count, components)
                        DataResult<Tag> encoded = ItemStack.CODEC.encodeStart(ops, entry.getValue());
                        // A stack that fails to encode is left out without error. It will then be
                        // missing after the next load.
                        encoded.result().ifPresent(tag -> sideModulesTag.put(entry.getKey().toString(), tag));
                    }
                }
                // Sides whose stacks were all empty or failed to encode are left out entirely.
                if (!sideModulesTag.isEmpty()) {
                    modulesTag.put(dir.getName(), sideModulesTag);
                }
            }
        }
        return modulesTag;
    }

    /**
     * Drops all modules attached to this tube when it's being removed.
     * Call this when the tube block is being destroyed/removed.
     * Saves each module's config to its ItemStack NBT before dropping.
     *
     * @param serverLevel The server level
     * @param pos         The position where modules should be dropped
     */
    public void dropAllModules(ServerLevel serverLevel, BlockPos pos) {
        for (Direction dir : DIRECTIONS) {
            dropModulesForSide(serverLevel, pos, dir);
        }
    }

    /**
     * Drops all modules attached to a specific side of this tube.
     * Used when an endpoint on this side disconnects.
     * Saves each module's config to its ItemStack NBT before dropping.
     *
     * @param serverLevel The server level
     * @param pos         The position where modules should be dropped
     * @param side        The side to drop modules from
     */
    public void dropModulesForSide(ServerLevel serverLevel, BlockPos pos, Direction side) {
        Map<Identifier, ItemStack> sideModules = attachedModules.get(side);
        if (sideModules == null || sideModules.isEmpty()) {
            return;
        }

        // Each module is dropped as the stack object held in the map. The map is cleared only
        // after the loop, so no stack is dropped twice and none stays attached after being
        // dropped.
        for (var moduleStack : sideModules.values()) {
            if (!moduleStack.isEmpty()) {
                // Save the config back to the module ItemStack before dropping
                Identifier typeId = TubeModule.getTransferTypeId(moduleStack);
                if (typeId != null) {
                    // Save config for the type matching the module being dropped
                    TubeTypeConfig typeConfig = getSideConfig(side).getTypeConfig(typeId);
                    if (typeConfig != null) {
                        TubeModule.writeTypeConfig(moduleStack, typeConfig, serverLevel.registryAccess());
                    }
                }
                Containers.dropItemStack(serverLevel, pos.getX(), pos.getY(), pos.getZ(), moduleStack);
            }
        }
        sideModules.clear();
        setChanged();
    }

    /**
     * Drops all upgrades from the type configs of a specific side.
     * Used when an endpoint on this side disconnects.
     *
     * @param level The server level
     * @param pos   The position where upgrades should be dropped
     * @param side  The side to drop upgrades from
     */
    public void dropUpgradesForSide(ServerLevel level, BlockPos pos, Direction side) {
        // Drop upgrades from the specific side specified
        TubeSideConfig sideConfig = sideConfigs.get(side);

        forEachTypeConfig(sideConfig, typeConfig -> {
            ItemStacksResourceHandler upgradeSlots = typeConfig.upgradeSlots;
            for (int i = 0; i < upgradeSlots.size(); i++) {
                ItemStack stack = ItemUtil.getStack(upgradeSlots, i);
                if (!stack.isEmpty()) {
                    Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
                    // The slot is emptied right after its stack is dropped, so calling this again
                    // drops nothing.
                    upgradeSlots.set(i, ItemResource.EMPTY, 0);
                }
            }
        });
        setChanged();
    }

    /**
     * Syncs current upgrade values from side configs to the network upgrade manager.
     * Iterates over ALL transfer types on ALL sides dynamically.
     * Aggregates the MAX tier found among all transfer types.
     */
    public void syncUpgradesToNetwork() {
        if (level instanceof ServerLevel serverLevel) {
            TubesNetworkManager networkManager = TubesNetworkManager.get(serverLevel);
            TubeUpgradeManager upgradeManager = networkManager.getUpgradeManager();

            // Calculate maximum upgrade tiers across all sides and all transfer types
            int[] maxCounts = {0, 0}; // [speed, stack]

            for (Direction dir : DIRECTIONS) {
                TubeSideConfig sideConfig = sideConfigs.get(dir);
                forEachTypeConfig(sideConfig, typeConfig -> {
                    // The highest count wins, and counts are not added together. For example, one
                    // side with 2 speed upgrades and another with 3 gives 3, capped at the type's
                    // physical maximum tier.
                    maxCounts[0] = Math.max(maxCounts[0], typeConfig.getSpeedUpgradeCount());
                    maxCounts[1] = Math.max(maxCounts[1], typeConfig.getStackUpgradeCount());
                });
            }

            int maxSpeedCount = maxCounts[0];
            int maxStackCount = maxCounts[1];

            // Apply maximums to the tube
            if (maxSpeedCount > 0) {
                int speedTier = Math.min(maxSpeedCount, UpgradeDefaults.getPhysicalMaxTier(UpgradeType.SPEED));
                // The tier is set once for the whole tube position, not once per side.
                upgradeManager.installUpgrade(this.worldPosition, UpgradeType.SPEED, speedTier);
            } else {
                // Explicitly remove upgrade if zero
                upgradeManager.uninstallUpgrade(this.worldPosition, UpgradeType.SPEED);
            }

            if (maxStackCount > 0) {
                int stackTier = Math.min(maxStackCount, UpgradeDefaults.getPhysicalMaxTier(UpgradeType.STACK));
                upgradeManager.installUpgrade(this.worldPosition, UpgradeType.STACK, stackTier);
            } else {
                // Explicitly remove upgrade if zero
                upgradeManager.uninstallUpgrade(this.worldPosition, UpgradeType.STACK);
            }
        }
    }

    // ==================== Transfer Activity Tracking ====================

    /**
     * Records that a specific transfer type on a side had activity.
     * Updates the activity timestamp, records the transfer on the type config, and schedules a client sync.
     *
     * @param side The side where activity occurred
     * @param typeId The transfer type identifier
     * @param amount The amount of the transfer
     */
    public void recordTransferActivity(Direction side, Identifier typeId, long amount) {
        if (level == null) return;
        long currentTick = level.getGameTime();
        // Only the latest tick per type is kept. Old entries are never removed and are filtered by
        // age in getActiveTransferTypes instead.
        transferActivity.computeIfAbsent(side, k -> new HashMap<>()).put(typeId, currentTick);
        hadActivityLastCheck = true;
        // Record throughput statistics
        TubeSideConfig sideConfig = sideConfigs.get(side);
        if (sideConfig != null) {
            TubeTypeConfig typeConfig = sideConfig.getTypeConfig(typeId);
            if (typeConfig != null) {
                typeConfig.recordTransfer(amount, currentTick);
            }
        }
        // Rate-limit syncs to avoid per-tick overhead
        if (currentTick - lastActivitySyncTick >= ACTIVITY_SYNC_INTERVAL) {
            lastActivitySyncTick = currentTick;
            syncToClients();
        }
    }

    /**
     * Checks if any activity has expired and syncs if activity stopped.
     * Call this from server tick.
     */
    public void checkActivityExpiry() {
        if (level == null || level.isClientSide()) return;

        // Check if we have any active transfers now
        boolean hasAnyActivity = false;
        for (Direction dir : DIRECTIONS) {
            if (!getActiveTransferTypes(dir).isEmpty()) {
                hasAnyActivity = true;
                break;
            }
        }

        // If activity just stopped, sync to clients
        if (hadActivityLastCheck && !hasAnyActivity) {
            hadActivityLastCheck = false;
            syncToClients();
        }
    }

    /**
     * Gets transfer types that are currently active (within decay window) for a side.
     */
    public Set<Identifier> getActiveTransferTypes(Direction side) {
        if (level == null) return Set.of();

        long currentTick = level.getGameTime();
        Map<Identifier, Long> sideActivity = transferActivity.get(side);

        if (sideActivity == null || sideActivity.isEmpty()) {
            return Set.of();
        }

        return sideActivity.entrySet().stream()
            .filter(e -> (currentTick - e.getValue()) < ACTIVITY_DECAY_TICKS)
            .map(Map.Entry::getKey)
            .collect(Collectors.toSet());
    }

    /**
     * Resets a side's configuration to default values.
     * Called when an endpoint on this side is removed.
     *
     * @param side The side to reset
     */
    public void resetSideSettings(Direction side) {
        if (!TubesConfig.shouldDropUpgradesOnDisconnect()) {
            return;
        }
        
        TubeSideConfig sideConfig = sideConfigs.get(side);

        // Reset mode, priority, round-robin and filter data for all types
        forEachTypeConfig(sideConfig, typeConfig -> {
            typeConfig.mode = TransferMode.BOTH;
            typeConfig.priority = TubesConfig.DEFAULT_PRIORITY;
            typeConfig.roundRobin = false;
            typeConfig.setFilterData(FilterMode.WHITELIST, ApplyTubeFilterPacket.MatchMode.IGNORE_NBT, List.of());
            typeConfig.setFluidFilterData(FilterMode.WHITELIST, List.of());
        });
        setChanged();
        syncToClients();
    }
}
