/*
 * Sets up a tube-configuration container: the player's inventory and hotbar fill menu slots 0-35,
 * and up to three upgrade slots follow in fixed speed, stack, filter order, backed by the upgrade
 * handler of the tube's config for the current side and transfer type. The constructor adds the
 * slots in that order, and later calls index the upgrade slots by their offset from the player
 * slots. switchSide and switchType rebind the upgrade slots to the new config's handler and move
 * them on or off screen, keeping the slot count the same. setMode, setPriority and setRoundRobin
 * send the side's mode, priority and round-robin setting to the server in one packet.
 */
package dev.bridelor.mods.tubes.gui;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.init.ModMenus;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;
import dev.bridelor.mods.tubes.upgrade.UpgradeDefaults;
import dev.bridelor.mods.tubes.upgrade.UpgradeItem;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.IndexModifier;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jetbrains.annotations.NotNull;

public class TubeMenu extends AbstractContainerMenu {
    private final TubeBlockEntity blockEntity;
    private Direction currentSide;
    /**
     * quickMoveStack, refreshUpgradeSlotInventories and repositionUpgradeSlots all find the
     * upgrade slots through this offset, so the player slots must be added before them.
     */
    private static final int FIRST_UPGRADE_SLOT_INDEX = 36; // after player inventory (27) + hotbar (9)
    // Transfer type selection state
    private Identifier selectedTransferTypeId; // null = default (item)
    private Identifier currentTypeId; // the type currently shown for this side

    public TubeMenu(
            int containerId,
            Inventory playerInventory,
            TubeBlockEntity blockEntity,
            Direction side,
            Identifier transferTypeId

    ) {
        super(ModMenus.TUBE_MENU.get(), containerId);
        this.blockEntity = blockEntity;
        this.currentSide = side;
        this.selectedTransferTypeId = transferTypeId;
        this.currentTypeId = transferTypeId;

        // Add player inventory slots
        addPlayerInventory(playerInventory);
        // Added after the 27 main-inventory slots, the hotbar takes menu indices 27-35, which puts
        // the first upgrade slot at 36.
        addPlayerHotbar(playerInventory);

        // Add upgrade slots (initially for the current type)
        addUpgradeSlots();
    }


    /**
     * Adds no slots when the side or type config is missing. Speed and stack are shown only when
     * the side has a module for the type, the upgrade is available and the mode is EXTRACT or
     * BOTH. Filter is shown when the mode isn't DISABLED and supportsFilter agrees. Shown slots
     * are packed left to right, and hidden ones still get a slot at OFF_SCREEN.
     */
    private void addUpgradeSlots() {
        TubeSideConfig config = blockEntity.getSideConfig(currentSide);
        if (config == null) return;

        TubeTypeConfig typeConfig = config.getTypeConfig(currentTypeId);
        if (typeConfig == null) return;

        boolean hasModule = currentTypeId != null && blockEntity.hasModule(currentSide, currentTypeId);

        // Calculate upgrade slot positions for this side
        int upgradeY = 76; // Above inventory

        // Get available upgrades from the transfer type API
        Optional<TransferType<?>> apiTypeOpt = currentTypeId == null ? Optional.empty() : TransferTypeRegistry.get(currentTypeId);
        boolean forExtraction = typeConfig.mode == TubeBlockEntity.TransferMode.EXTRACT ||
                typeConfig.mode == TubeBlockEntity.TransferMode.BOTH;

        // Create slots for configured upgrades (but position them based on visibility)
        int availableSlots = typeConfig.upgradeSlots.size();

        // Determine what to show based on available upgrades
        List<UpgradeType> avail = List.of();
        if (apiTypeOpt.isPresent()) {
            // A type whose upgrade list throws is treated as declaring none, so the fallback below
            // applies.
            try { avail = apiTypeOpt.get().getAvailableUpgrades(); } catch (Exception ignored) { avail = List.of(); }
        }
        // Unregistered types and types with an empty list are offered all three upgrades.
        if (avail.isEmpty()) avail = List.of(UpgradeType.SPEED, UpgradeType.STACK, UpgradeType.FILTER);

        int visualSlot = 0; // Index for visual positioning

        List<UpgradeType> ALL = List.of(UpgradeType.SPEED, UpgradeType.STACK, UpgradeType.FILTER);
        for (UpgradeType ut : ALL) {
            boolean available = avail.contains(ut);
            boolean show = false;
            if (hasModule && available) {
                if (ut == UpgradeType.SPEED) {
                    // If the mode is INSERT, forExtraction is false and speed stays hidden
                    // whatever the type supports. An unregistered type counts as supporting it.
                    show = forExtraction ? apiTypeOpt.map(t -> t.supportsSpeedUpgrades(forExtraction)).orElse(true) : false;
                } else if (ut == UpgradeType.STACK) {
                    show = forExtraction ? apiTypeOpt.map(t -> t.supportsStackUpgrades(forExtraction)).orElse(true) : false;
                } else if (ut == UpgradeType.FILTER) {
                    show = typeConfig.mode != TubeBlockEntity.TransferMode.DISABLED && supportsFilter(apiTypeOpt, forExtraction);
                }
            }

            int x;
            if (show) {
                // visualSlot counts only shown slots. For example, if speed is hidden, stack takes
                // position 0 and filter takes position 1.
                x = GuiLayout.getUpgradeSlotX(visualSlot) + 1; // +1 for border
                visualSlot++;
            } else {
                x = GuiLayout.OFF_SCREEN; // hide
            }
            int y = show ? upgradeY + 1 : GuiLayout.OFF_SCREEN; // +1 for border

            // Each upgrade type keeps a fixed index in typeConfig.upgradeSlots. If the config has
            // only two slots, filter (index 2) gets a fresh one-slot handler that typeConfig
            // doesn't hold.
            int handlerIndex = switch (ut) { case SPEED -> 0; case STACK -> 1; case FILTER -> 2; };
            boolean inRange = handlerIndex < availableSlots;
            ItemStacksResourceHandler handler = inRange ? typeConfig.upgradeSlots : new ItemStacksResourceHandler(1);
            int idx = inRange ? handlerIndex : 0;
            addSlot(createUpgradeSlot(handler, ut, idx, x, y, forExtraction, apiTypeOpt));
        }
    }

    /**
     * Direction doesn't matter here: a type passes if its filter kind isn't NONE and it accepts
     * filter upgrades for either extraction or insertion. An unregistered type passes.
     */
    private static boolean supportsFilter(Optional<TransferType<?>> apiTypeOpt, boolean forExtraction) {
        return apiTypeOpt.map(t -> t.getFilterKind() != TransferType.FilterKind.NONE && (t.supportsFilterUpgrades(forExtraction) || t.supportsFilterUpgrades(!forExtraction))).orElse(true);
    }

    private void addPlayerInventory(Inventory playerInventory) {
        // Player inventory (3 rows)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Maps the menu grid onto inventory indices 9-35. For example, row 1, col 2 gives
                // 2 + 9 + 9 = 20, drawn at x = 8 + 2 * 18 = 44.
                int index = col + row * 9 + 9; // +9 to skip hotbar
                int x = 8 + col * 18;
                int y = GuiLayout.PLAYER_INV_Y + row * 18 + 1;

                addSlot(new Slot(playerInventory, index, x, y));
            }
        }
    }

    private void addPlayerHotbar(Inventory playerInventory) {
        // Player hotbar (1 row)
        for (int col = 0; col < 9; col++) {
            int x = 8 + col * 18;
            // The hotbar row uses a fixed y instead of one based on GuiLayout.PLAYER_INV_Y.
            int y = 198;
            addSlot(new Slot(playerInventory, col, x, y));
        }
    }

    /**
     * Shift-click from a player slot tries the upgrade slots; shift-click from an upgrade slot
     * moves the item into the player slots, filling from the end of that range because reverse is
     * true. Returning EMPTY means nothing moved; otherwise a copy of the original stack is
     * returned.
     */
    @NotNull
    @Override
    public ItemStack quickMoveStack(@NotNull Player player, int index) {
        ItemStack resultStack = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot.hasItem()) {
            ItemStack slotStack = slot.getItem();
            resultStack = slotStack.copy();
            // Determine available upgrade slots for current side+type
            TubeSideConfig sideCfg = blockEntity.getSideConfig(currentSide);
            TubeTypeConfig typeConfig = sideCfg != null ? sideCfg.getTypeConfig(currentTypeId) : null;

            // Indices 0 to 35 are the player's. Shift-clicking there tries the upgrade slots,
            // of which there are none when the config is missing.
            if (index < FIRST_UPGRADE_SLOT_INDEX) {
                // Player inventory -> upgrades
                int availableSlots = typeConfig != null ? typeConfig.upgradeSlots.size() : 0;
                // The end index is exclusive, so three configured slots give 36-38. With no config
                // the range is empty and the move fails. Each upgrade slot's mayPlace accepts only
                // an upgrade item of its own type.
                if (!moveItemStackTo(slotStack, FIRST_UPGRADE_SLOT_INDEX, FIRST_UPGRADE_SLOT_INDEX + availableSlots, false)) {
                    return ItemStack.EMPTY;
                }
            } else if (index >= FIRST_UPGRADE_SLOT_INDEX && index < FIRST_UPGRADE_SLOT_INDEX + (typeConfig != null ? typeConfig.upgradeSlots.size() : 3)) {
                // Upgrades -> player inventory
                if (!moveItemStackTo(slotStack, 0, FIRST_UPGRADE_SLOT_INDEX, true)) {
                    return ItemStack.EMPTY;
                }
            }

            // moveItemStackTo shrinks slotStack in place, so what is left shows whether the source
            // slot must be cleared or only marked changed.
            if (slotStack.isEmpty()) {
                slot.set(ItemStack.EMPTY);
            } else {
                slot.setChanged();
            }

            // An unchanged count means nothing moved. This also covers an index past the upgrade
            // range, which skips both branches.
            if (slotStack.getCount() == resultStack.getCount()) {
                return ItemStack.EMPTY;
            }

            // Called only after part or all of the stack has moved.
            slot.onTake(player, slotStack);
        }

        return resultStack;
    }

    @Override
    public boolean stillValid(@NotNull Player player) {
        // Closes the menu once the block entity is unloaded or replaced at its position, or the
        // player is outside the range GuiUtils.isPlayerInRange checks with 64.0.
        return blockEntity.getLevel() != null &&
                blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos()) == blockEntity &&
                GuiUtils.isPlayerInRange(player, blockEntity.getBlockPos(), 64.0);
    }

    public TubeBlockEntity getBlockEntity() {
        return blockEntity;
    }

    public Direction getCurrentSide() {
        return currentSide;
    }

    public Identifier getCurrentTypeId() {
        return currentTypeId;
    }

    /**
     * Positions are updated first on the old slots, and the refresh then copies each old slot's
     * x/y into its replacement, so the new side's layout carries over.
     */
    public void switchSide(Direction newSide) {
        this.currentSide = newSide;
        repositionUpgradeSlots();
        refreshUpgradeSlotInventories();
    }

    /**
     * Here the slots are rebuilt first with the old positions, and the repositioning then acts on
     * the new slots.
     */
    public void switchType(Identifier transferTypeId) {
        this.selectedTransferTypeId = transferTypeId;
        this.currentTypeId = transferTypeId;
        refreshUpgradeSlotInventories();
        repositionUpgradeSlots();
    }

    /**
     * Swaps slots 36-38 for new ResourceHandlerSlots on the current config's handler, keeping each
     * slot's position. If the config is missing it returns early, and the old slots stay bound to
     * the previous side or type's handler.
     */
    private void refreshUpgradeSlotInventories() {
        // Update upgrade slot handlers when side/type changes
        TubeSideConfig config = blockEntity.getSideConfig(currentSide);
        if (config == null) {
            return;
        }

        TubeTypeConfig typeConfig = config.getTypeConfig(currentTypeId);
        if (typeConfig == null) {
            return;
        }

        int availableSlots = typeConfig.upgradeSlots.size();

        // Define constant slot indices: always [speed, stack, filter]
        int[] handlerIndices = { 0, 1, 2 };

        // Determine if we're in extract mode for upgrade limits
        boolean forExtraction = typeConfig.mode == TubeBlockEntity.TransferMode.EXTRACT ||
                typeConfig.mode == TubeBlockEntity.TransferMode.BOTH;

        // Get the transfer type for capabilities checking
        Optional<TransferType<?>> apiTypeOpt = currentTypeId == null ? Optional.empty() : TransferTypeRegistry.get(currentTypeId);

        // Update existing slots (indices 36-38)
        for (int i = 0; i < 3; i++) {
            Slot oldSlot = this.slots.get(FIRST_UPGRADE_SLOT_INDEX + i);
            int physicalSlotIndex = handlerIndices[i];

            // Determine upgrade type for this visual slot
            UpgradeType upgradeType = getUpgradeTypeForIndex(i);

            // Create new slot - use the physical slot index for the handler
            int slotIndex = FIRST_UPGRADE_SLOT_INDEX + i;
            Slot newSlot;

            // Same fallback as in addUpgradeSlots: an index beyond the config's slot count gets a
            // detached one-slot handler.
            if (physicalSlotIndex < availableSlots) {
                // Use the current type's upgrade handler
                newSlot = createUpgradeSlot(typeConfig.upgradeSlots, upgradeType, physicalSlotIndex, oldSlot.x, oldSlot.y, forExtraction, apiTypeOpt);
            } else {
                // This slot is beyond available slots, create an empty slot
                ItemStacksResourceHandler emptyHandler = new ItemStacksResourceHandler(1);
                newSlot = createUpgradeSlot(emptyHandler, upgradeType, 0, oldSlot.x, oldSlot.y, forExtraction, apiTypeOpt);
            }

            // Replace in slots list
            newSlot.index = slotIndex;
            // The slot is replaced in place instead of added, so the menu keeps its slot count.
            // Because addSlot is skipped, the menu index is assigned by hand just before this.
            this.slots.set(slotIndex, newSlot);
        }
    }

    /**
     * Each slot wraps one index of the given handler. The modifier writes to that handler
     * directly. mayPlace accepts only an UpgradeItem of the matching upgrade type, and mayPickup
     * is true only while the slot holds an item.
     */
    private static ResourceHandlerSlot createUpgradeSlot(
            ItemStacksResourceHandler handler,
            UpgradeType upgradeType,
            int slotIndex,
            int x,
            int y,
            boolean forExtraction,
            Optional<TransferType<?>> apiTypeOpt) {
        // Writes straight into the handler; empty resources or non-positive amounts clear the slot
        IndexModifier<ItemResource> slotModifier = (index, resource, amount) -> {
            if (resource != null && !resource.isEmpty() && amount > 0) {
                handler.set(index, resource, amount);
            } else {
                handler.set(index, ItemResource.EMPTY, 0);
            }
        };
        return new ResourceHandlerSlot(handler, slotModifier, slotIndex, x, y) {
            @Override
            public boolean mayPlace(@NotNull ItemStack stack) {
                if (stack.getItem() instanceof UpgradeItem upgradeItem) {
                    return upgradeItem.getUpgradeType() == upgradeType;
                }

                return false;
            }

            @Override
            public boolean mayPickup(Player player) {
                return hasItem();
            }

            @Override
            public int getMaxStackSize() {
                // The limit comes from the type's capability maximum for the current direction.
                // With no registered type, or a maximum of 0 or less, it falls back to
                // UpgradeDefaults.getPhysicalMaxTier.
                if (apiTypeOpt.isPresent()) {
                    TransferType<?> apiType = apiTypeOpt.get();
                    int max = apiType.getUpgradeCapabilities().get(upgradeType).max(forExtraction);

                    if (max > 0) {
                        return max;
                    }
                }

                return UpgradeDefaults.getPhysicalMaxTier(upgradeType);
            }
        };
    }

    /**
     * Index 0 is speed, 1 is stack and 2 is filter, matching the handler order. Anything else maps
     * to SPEED, though callers here pass only 0-2.
     */
    private static UpgradeType getUpgradeTypeForIndex(int index) {
        return switch (index) {
            case 0 -> UpgradeType.SPEED;
            case 1 -> UpgradeType.STACK;
            case 2 -> UpgradeType.FILTER;
            default -> UpgradeType.SPEED;
        };
    }

    /**
     * The mode is written locally before repositioning, so forExtraction and the visibility checks
     * see the new mode. The packet carries the current priority and round-robin setting unchanged.
     * Nothing happens when the side or type config is missing.
     */
    public void setMode(TubeBlockEntity.TransferMode mode) {
        TubeSideConfig config = blockEntity.getSideConfig(currentSide);
        if (config != null) {
            TubeTypeConfig typeConfig = config.getTypeConfig(currentTypeId);
            if (typeConfig != null) {
                typeConfig.mode = mode;
                // Send update packet to server for current type
                Identifier typeId = resolveTransferTypeId();
                TubeUpdatePacket.sendToServer(blockEntity.getBlockPos(), currentSide, typeId,
                        mode, typeConfig.priority, typeConfig.roundRobin);
                repositionUpgradeSlots();
            }
        }
    }

    /**
     * Reposition existing upgrade slots based on current configuration
     */
    private void repositionUpgradeSlots() {
        // Uses the same visibility rules as addUpgradeSlots but doesn't consult the type's
        // available-upgrade list. Without a module, all three slots go off screen.
        TubeSideConfig config = blockEntity.getSideConfig(currentSide);
        if (config == null) return;

        TubeTypeConfig typeConfig = config.getTypeConfig(currentTypeId);
        if (typeConfig == null) return;

        boolean hasModule = currentTypeId != null && blockEntity.hasModule(currentSide, currentTypeId);
        if (!hasModule) {
            // Hide all upgrade slots
            for (int i = 0; i < 3; i++) {
                Slot slot = this.slots.get(FIRST_UPGRADE_SLOT_INDEX + i);
                setSlotPosition(slot, GuiLayout.OFF_SCREEN, GuiLayout.OFF_SCREEN);
            }
            return;
        }

        // Calculate upgrade slot positions for this side
        int upgradeY = 76; // Above inventory

        // Get the transfer type for capability checks
        Optional<TransferType<?>> apiTypeOpt = currentTypeId == null ? Optional.empty() : TransferTypeRegistry.get(currentTypeId);
        boolean forExtraction = typeConfig.mode == TubeBlockEntity.TransferMode.EXTRACT ||
                typeConfig.mode == TubeBlockEntity.TransferMode.BOTH;

        // The orElse value is only reached when forExtraction is already true, so it is always
        // true. An unregistered type therefore shows speed and stack in EXTRACT or BOTH mode.
        boolean showSpeed = forExtraction ? apiTypeOpt.map(t -> t.supportsSpeedUpgrades(forExtraction))
                .orElse(typeConfig.mode == TubeBlockEntity.TransferMode.EXTRACT || typeConfig.mode == TubeBlockEntity.TransferMode.BOTH) : false;
        boolean showStack = forExtraction ? apiTypeOpt.map(t -> t.supportsStackUpgrades(forExtraction))
                .orElse(typeConfig.mode == TubeBlockEntity.TransferMode.EXTRACT || typeConfig.mode == TubeBlockEntity.TransferMode.BOTH) : false;
        boolean showFilter = typeConfig.mode != TubeBlockEntity.TransferMode.DISABLED && supportsFilter(apiTypeOpt, forExtraction);

        int visibleSlotIndex = 0;
        
        // Position speed slot
        Slot speedSlot = this.slots.get(FIRST_UPGRADE_SLOT_INDEX + 0);
        if (showSpeed) {
            int slotX = GuiLayout.getUpgradeSlotX(visibleSlotIndex) + 1; // +1 for border
            setSlotPosition(speedSlot, slotX, upgradeY + 1); // +1 for border
            visibleSlotIndex++;
        } else {
            setSlotPosition(speedSlot, GuiLayout.OFF_SCREEN, GuiLayout.OFF_SCREEN);
        }
        
        // Position stack slot
        Slot stackSlot = this.slots.get(FIRST_UPGRADE_SLOT_INDEX + 1);
        if (showStack) {
            int slotX = GuiLayout.getUpgradeSlotX(visibleSlotIndex) + 1; // +1 for border
            setSlotPosition(stackSlot, slotX, upgradeY + 1); // +1 for border
            visibleSlotIndex++;
        } else {
            setSlotPosition(stackSlot, GuiLayout.OFF_SCREEN, GuiLayout.OFF_SCREEN);
        }
        
        // Position filter slot
        Slot filterSlot = this.slots.get(FIRST_UPGRADE_SLOT_INDEX + 2);
        // Filter is the last slot, so the visible-slot counter isn't advanced.
        if (showFilter) {
            int slotX = GuiLayout.getUpgradeSlotX(visibleSlotIndex) + 1; // +1 for border
            setSlotPosition(filterSlot, slotX, upgradeY + 1); // +1 for border
        } else {
            setSlotPosition(filterSlot, GuiLayout.OFF_SCREEN, GuiLayout.OFF_SCREEN);
        }
    }
    
    /**
     * Set slot position via reflection
     */
    private void setSlotPosition(Slot slot, int x, int y) {
        // The x and y fields are looked up by name on every call. If the lookup or the write
        // fails, a RuntimeException is thrown.
        try {
            Field xField = Slot.class.getDeclaredField("x");
            Field yField = Slot.class.getDeclaredField("y");
            xField.setAccessible(true);
            yField.setAccessible(true);
            xField.setInt(slot, x);
            yField.setInt(slot, y);
        } catch (Exception e) {
            throw new RuntimeException("Failed to set slot position", e);
        }
    }

    /**
     * Unlike setMode, this only sends the new priority with the current mode and round-robin
     * setting; the local typeConfig is left unchanged.
     */
    public void setPriority(int priority) {
        TubeSideConfig config = blockEntity.getSideConfig(currentSide);
        if (config != null) {
            TubeTypeConfig typeConfig = config.getTypeConfig(currentTypeId);
            if (typeConfig != null) {
                Identifier typeId = resolveTransferTypeId();
                TubeUpdatePacket.sendToServer(blockEntity.getBlockPos(), currentSide, typeId,
                        typeConfig.mode, priority, typeConfig.roundRobin);
            }
        }
    }

    /**
     * Like setPriority, this only sends the packet and doesn't change the local config.
     */
    public void setRoundRobin(boolean enabled) {
        TubeSideConfig config = blockEntity.getSideConfig(currentSide);
        if (config != null) {
            TubeTypeConfig typeConfig = config.getTypeConfig(currentTypeId);
            if (typeConfig != null) {
                Identifier typeId = resolveTransferTypeId();
                TubeUpdatePacket.sendToServer(blockEntity.getBlockPos(), currentSide, typeId,
                        typeConfig.mode, typeConfig.priority, enabled);
            }
        }
    }

    /**
     * Tries the selected id, then the current id, then the item transfer type. For example, a menu
     * opened with a null type id sends ItemTransferType.ID.
     */
    private Identifier resolveTransferTypeId() {
        if (this.selectedTransferTypeId != null) return this.selectedTransferTypeId;
        return currentTypeId != null ? currentTypeId : ItemTransferType.ID;
    }
}
