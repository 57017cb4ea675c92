/*
 * Client screen for configuring one tube. Six tabs along the top pick a neighbouring face, and a
 * column of tabs on the left lists the transfer modules attached on that face. The panel below
 * holds mode, priority, round-robin, filter and crafter-template controls, plus up to three
 * upgrade slots, for the chosen module. The selection lives in selectedSide, selectedTypeId and
 * selectedGuiInfo; changes to it are pushed to the menu through switchSide and switchType so slots
 * move, and to the server through SwitchTabPacket so later actions target that side and type.
 * Control widgets are torn down and rebuilt rather than edited, except the filter button, which
 * containerTick refreshes each tick. Rendering draws the panel texture, labels and upgrade-slot
 * backgrounds before the parent draws widgets and slots, and custom tooltips for upgrade slots and
 * module tabs take precedence over the standard ones.
 */
package dev.bridelor.mods.tubes.gui;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeGuiInfo;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.api.transfer.UpgradeCapabilities;
import dev.bridelor.mods.tubes.api.transfer.UpgradeSpec;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.gui.component.FilterButton;
import dev.bridelor.mods.tubes.gui.component.ModeButtonGroup;
import dev.bridelor.mods.tubes.gui.component.PrioritySlider;
import dev.bridelor.mods.tubes.gui.component.RoundRobinToggle;
import dev.bridelor.mods.tubes.gui.component.TabButton;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.transfer.item.ItemUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Proper container screen with separate slot positioning.
 * Uses modern Container architecture with client/server separation.
 */
public class TubeContainerScreen extends AbstractContainerScreen<TubeMenu> {
    
    /**
     * Panel background, blitted in extractContents from this texture's top-left corner at
     * imageWidth × imageHeight and treated as a 256×256 sheet.
     */
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("tubes", "textures/gui/tube_gui.png");
    /** Vanilla slot background sprite sheet — each 18×18 cell starts at (7, 17). */
    private static final Identifier SLOT_TEXTURE = Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");
    /** Upgrade slot types in menu order: SPEED, STACK, FILTER. */
    private static final UpgradeType[] UPGRADE_SLOT_TYPES = {
        UpgradeType.SPEED, UpgradeType.STACK, UpgradeType.FILTER
    };
    private static final int ACCENT_DARK = 0x00000000;
    /**
     * Grey used for the section labels drawn by this screen, and returned as the accent when a
     * transfer type is not in the registry.
     */
    private static final int ACCENT_LABEL = 0xFF5C5C5C;
    private static final int ACCENT_DIVIDER = 0xFF3A3A3A;
    /**
     * Order of the top tabs; a side's index in this array sets its tab's x offset in init.
     */
    private static final Direction[] SIDE_ORDER = {
        Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST, Direction.UP, Direction.DOWN
    };
    
    /**
     * selectedTypeId and selectedGuiInfo are set and cleared together, with selectedTypeId equal
     * to selectedGuiInfo.id() when both are set. A null pair means the side has no attached
     * module, and the panel then shows the no-module message.
     */
    private Direction selectedSide;
    private Identifier selectedTypeId;
    private TransferTypeGuiInfo selectedGuiInfo;
    /**
     * GUI info of every registered transfer type whose getGuiInfo succeeded, collected once in the
     * constructor; the left tabs are always a filtered, sorted subset of this list.
     */
    private final List<TransferTypeGuiInfo> registeredTypes = new ArrayList<>();
    /**
     * Taken from the menu and may be null; the lookups that touch the world check for that, and a
     * null leaves the screen with no modules to show.
     */
    private final TubeBlockEntity blockEntity;
    
    // Compact config widgets
    private ModeButtonGroup modeButtonGroup;
    /**
     * Each control field is null whenever rebuildConfigWidgets did not create that control for the
     * current mode, type or neighbour. The label drawing and the tick refresh use that null to
     * decide what to draw or update.
     */
    private PrioritySlider prioritySlider;
    private RoundRobinToggle roundRobinToggle;
    private FilterButton filterButton;
    /**
     * Reuses the FilterButton look; its has-filters marker is switched on when a crafter template
     * is stored in the type config.
     */
    private FilterButton crafterTemplateButton;
    
    // Tab buttons for sides (top) and attached module GUIs (left)
    private final Map<Direction, TabButton> sideTabButtons = new HashMap<>();
    private final List<TabButton> typeTabButtons = new ArrayList<>();  // Dynamic, only attached modules
    /**
     * Filled in the same loop as typeTabButtons, so index i of both lists describes the same tab.
     */
    private final List<TransferTypeGuiInfo> typeTabInfos = new ArrayList<>();  // Corresponding info for each button
    
    /**
     * Height is fixed at 221 while width comes from GuiLayout. The side starts from the menu's
     * current side, but the type read from the menu is always overwritten by
     * initializeSelectedModule below.
     */
    public TubeContainerScreen(TubeMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title, GuiLayout.GUI_WIDTH, 221);
        this.blockEntity = menu.getBlockEntity();
        this.selectedSide = menu.getCurrentSide();
        this.selectedTypeId = menu.getCurrentTypeId();
        
        // Get registered GUI types; failures are ignored
        try {
            // If getGuiInfo throws, only that type is dropped. If the registry itself throws,
            // registeredTypes stays empty, so no side shows any module.
            TransferTypeRegistry.getAll().values().forEach(t -> {
                try {
                    registeredTypes.add(t.getGuiInfo());
                } catch (Exception ignored) {
                    // GuiInfo creation failed, skip this type
                }
            });
        } catch (Exception ignored) {
            // Registry unavailable
        }
        
        // Initialize selectedGuiInfo to first attached module if available
        initializeSelectedModule();
    }
    
    /**
     * Initialize the selectedGuiInfo/selectedTypeId to the first attached module.
     * Must be called after blockEntity is set but before init() so no-module state
     * is detected correctly during first render.
     */
    private void initializeSelectedModule() {
        if (blockEntity == null || selectedSide == null) {
            selectedGuiInfo = null;
            selectedTypeId = null;
            return;
        }
        
        // Find first attached module on this side
        List<TransferTypeGuiInfo> attachedInfos = getAttachedModuleInfos();
        // The first entry of the case-insensitive id order becomes the default. menu.switchType is
        // called so the menu places its slots for that module before the first frame; the server
        // is told only later, in init.
        if (!attachedInfos.isEmpty()) {
            selectedGuiInfo = attachedInfos.getFirst();
            selectedTypeId = selectedGuiInfo.id();
            menu.switchType(selectedTypeId);
        } else {
            selectedGuiInfo = null;
            selectedTypeId = null;
        }
    }
    
    @Override
    protected void init() {
        // super.init computes leftPos and topPos from the image size. Shifting topPos afterwards
        // moves everything this screen places from it, including the 24-pixel top tabs that sit
        // above the panel.
        super.init();
        
        // Move GUI downward by 10 pixels
        this.topPos += 10;
        
        // Clear old tab buttons
        sideTabButtons.clear();
        // init can run more than once for the same screen, for example after a resize, so the
        // side-tab map and type-tab list are emptied before refilling.
        typeTabButtons.clear();
        
        // Side tabs (horizontal, top) - one for each cardinal + up/down, above the panel (y = topPos - 24)
        for (int i = 0; i < SIDE_ORDER.length; i++) {
            Direction side = SIDE_ORDER[i];
            // Tabs are 26 wide and spaced 27 apart, so the six sit at x offsets 7, 34, 61, 88, 115
            // and 142 with a one-pixel gap. A y of topPos - 24 and a height of 24 make their
            // bottom edge touch the panel's top.
            int tabX = this.leftPos + 7 + i * 27;
            int tabY = this.topPos - 24;
            
            ItemStack icon = getSideIcon(side);
            TabButton tabButton = new TabButton(tabX, tabY, 26, 24, icon, 
                () -> onSideTabClicked(side));
            tabButton.setTopTab(true);
            tabButton.setSelected(side == selectedSide);
            // A side is disabled when no block entity sits next to it, or when the neighbour is
            // another tube, so only non-tube machine faces can be picked.
            tabButton.setDisabled(!isBlockConnected(side) || isConnectedToTube(side));
            tabButton.setTooltip(Tooltip.create(getSideTabTooltip(side)));
            sideTabButtons.put(side, tabButton);
            this.addRenderableWidget(tabButton);
        }
        
        // Type tabs (vertical, left) - one per attached module
        rebuildTypeTabButtons();
        
        // Sync initial selection to server for packet targeting
        if (selectedTypeId != null) {
            // Runs on every init that has a selection, so the menu and the server agree on the
            // target side and type even after the screen is re-initialised.
            menu.switchType(selectedTypeId);
            ClientPacketDistributor.sendToServer(
                new SwitchTabPacket(selectedSide, selectedTypeId)
            );
        }
        
        // Config panel widgets — rebuild based on selected type
        rebuildConfigWidgets();
    }
    
    /**
     * Rebuild type tab buttons to show only attached modules.
     * Call after screen init or when tube modules change.
     */
    private void rebuildTypeTabButtons() {
        // Remove old buttons
        for (TabButton button : typeTabButtons) {
            // The old tabs are in the screen's widget list, so they must be removed or they would
            // stay drawn and clickable after a side change.
            this.removeWidget(button);
        }
        typeTabButtons.clear();
        typeTabInfos.clear();
        
        // Find attached modules
        List<TransferTypeGuiInfo> attachedInfos = getAttachedModuleInfos();
        
        // Create tabs for attached modules only
        for (int i = 0; i < attachedInfos.size(); i++) {
            TransferTypeGuiInfo info = attachedInfos.get(i);
            // Tabs are 26 wide at leftPos - 26, so their right edge meets the panel's left edge.
            // Each tab steps 25 pixels down from topPos + 4; the third tab (i = 2) lands at topPos
            // + 54.
            int tabX = this.leftPos - 26;
            int tabY = this.topPos + 4 + i * 25;
            
            ItemStack icon = getTypeIcon(info);
            TabButton tabButton = new TabButton(tabX, tabY, 26, 24, icon,
                () -> onTypeGuiClicked(info));
            tabButton.setTopTab(false);
            // The selected tab is matched by type id, not by object identity.
            tabButton.setSelected(selectedGuiInfo != null && selectedGuiInfo.id().equals(info.id()));
            typeTabButtons.add(tabButton);
            typeTabInfos.add(info);
            this.addRenderableWidget(tabButton);
        }
    }

    /**
     * Always starts with the module's translated name. Transferred total, operation count and time
     * since the last transfer are added only when the side config, the type config and the
     * registry entry all exist; otherwise only the name is returned.
     */
    private List<Component> buildTypeTabTooltip(TransferTypeGuiInfo info) {
        List<Component> lines = new ArrayList<>();

        Identifier typeId = info.id();
        // Example: id tubes:item gives the key tubes.transfertype.tubes.item.name.
        String translationKey = "tubes.transfertype." + typeId.getNamespace() + "." + typeId.getPath() + ".name";
        lines.add(Component.translatable(translationKey));

        if (blockEntity == null || selectedSide == null) {
            return lines;
        }

        TubeSideConfig sideConfig = blockEntity.getSideConfig(selectedSide);
        if (sideConfig == null) {
            return lines;
        }

        TubeTypeConfig typeConfig = sideConfig.getTypeConfig(typeId);
        if (typeConfig == null) {
            return lines;
        }

        Optional<TransferType<?>> apiTypeOpt = TransferTypeRegistry.get(typeId);
        if (apiTypeOpt.isEmpty()) {
            return lines;
        }

        TransferType<?> type = apiTypeOpt.get();
        long totalTransferred = typeConfig.getTotalTransferred();
        String formatted = formatTransferTotal(type, totalTransferred);
        lines.add(Component.translatable("tooltip.tubes.stats.transferred", formatted));
        lines.add(Component.translatable("tooltip.tubes.stats.operations", typeConfig.getTransferOps()));

        // The age needs the world's game time, so without a level the tooltip ends after the
        // operation count.
        if (blockEntity.getLevel() != null) {
            long lastTick = typeConfig.getLastTransferGameTick();
            // A negative last tick is treated as no transfer having happened yet.
            if (lastTick >= 0) {
                long ageTicks = blockEntity.getLevel().getGameTime() - lastTick;
                // There are 20 game ticks per second. Game time 1000 with the last transfer at 940
                // gives 60 ticks, shown as "3.0".
                double seconds = ageTicks / 20.0;
                lines.add(Component.translatable("tooltip.tubes.stats.last_transfer", String.format(Locale.ROOT, "%.1f", seconds)));
            } else {
                lines.add(Component.translatable("tooltip.tubes.stats.last_transfer.never"));
            }
        }

        return lines;
    }

    private String formatTransferTotal(TransferType<?> type, long totalTransferred) {
        // formatAmount takes an int, so totals up to Integer.MAX_VALUE go through the type's
        // formatter. Larger totals print raw with " units", for example 3000000000 becomes
        // "3000000000 units".
        if (totalTransferred <= Integer.MAX_VALUE) {
            return type.formatAmount((int) totalTransferred);
        }
        return totalTransferred + " units";
    }
    
    /**
     * Rebuild the compact config widgets for the currently selected type.
     * Called on init, side change, type change and mode change.
     */
    private void rebuildConfigWidgets() {
        // Remove old config widgets
        if (modeButtonGroup != null) {
            // All old control widgets are removed and their fields nulled first. A rebuild that
            // then returns early, with no selection or no type config, leaves an empty panel, and
            // renderWidgetLabels sees modeButtonGroup as null.
            for (ModeButtonGroup.ModeIconButton btn : modeButtonGroup.getAllButtons()) {
                this.removeWidget(btn);
            }
        }
        if (prioritySlider != null) this.removeWidget(prioritySlider);
        if (roundRobinToggle != null) this.removeWidget(roundRobinToggle);
        if (filterButton != null) this.removeWidget(filterButton);
        if (crafterTemplateButton != null) this.removeWidget(crafterTemplateButton);
        modeButtonGroup = null;
        prioritySlider = null;
        roundRobinToggle = null;
        filterButton = null;
        crafterTemplateButton = null;
        
        if (selectedTypeId == null || selectedGuiInfo == null) return;
        
        TubeSideConfig config = blockEntity.getSideConfig(selectedSide);
        TubeTypeConfig typeConfig = config.getTypeConfig(selectedTypeId);
        if (typeConfig == null) return;
        
        int x = this.leftPos + GuiLayout.GUI_MARGIN;
        int y = this.topPos + GuiLayout.MODE_ROW_Y; // Below direction + mode labels
        
        // Mode button group (Disabled / Insert / Extract / Both)
        modeButtonGroup = new ModeButtonGroup(x, y, typeConfig.mode, this::onModeChanged);
        for (ModeButtonGroup.ModeIconButton btn : modeButtonGroup.getAllButtons()) {
            this.addRenderableWidget(btn);
        }
        // The priority row starts 29 pixels below the mode row.
        y += 29; // Next row: Priority + Round Robin (label + 20px widget)
        
        // Priority slider + round robin (only when enabled)
        if (typeConfig.mode != TubeBlockEntity.TransferMode.DISABLED) {
            int sliderWidth = 160;
            prioritySlider = new PrioritySlider(x, y, sliderWidth, typeConfig.priority, this::onPriorityChanged);
            this.addRenderableWidget(prioritySlider);
            
            // Round robin toggle next to the mode buttons
            y += 22;
            if (typeConfig.mode == TubeBlockEntity.TransferMode.EXTRACT
                    || typeConfig.mode == TubeBlockEntity.TransferMode.BOTH) {
                // The toggle is placed at the fixed GuiLayout position rather than at the running
                // y used for the slider.
                int rrX = this.leftPos + GuiLayout.RR_TOGGLE_X;
                roundRobinToggle = new RoundRobinToggle(rrX, this.topPos + GuiLayout.RR_TOGGLE_Y, typeConfig.roundRobin,
                    this::onRoundRobinChanged);
                this.addRenderableWidget(roundRobinToggle);
            }
        }
        
        // The crafter button sits at margin + 64 + 6 on the action row: one button width plus a
        // 6-pixel gap to the right of the filter button's spot.
        boolean showCrafterControls = shouldShowCrafterTemplateControls(typeConfig);
        if (showCrafterControls) {
            int rowY = this.topPos + GuiLayout.ACTION_ROW_Y;
            int buttonWidth = 64;
            int xAction = this.leftPos + GuiLayout.GUI_MARGIN;

            crafterTemplateButton = new FilterButton(xAction + buttonWidth + 6, rowY,
                buttonWidth, "gui.tubes.crafter_template", this::copyCrafterTemplate);
            crafterTemplateButton.setShowHasFilters(true);
            crafterTemplateButton.setHasFilters(hasCrafterTemplate(typeConfig));
            crafterTemplateButton.setTooltip(
                Tooltip.create(Component.translatable("gui.tubes.crafter_template.tooltip"))
            );
            this.addRenderableWidget(crafterTemplateButton);
        }

        // Filter button (all non-energy types) — shows warning border when no filter upgrade
        if (!isEnergyType(selectedTypeId) && typeConfig.mode != TubeBlockEntity.TransferMode.DISABLED) {
            int filterX = this.leftPos + GuiLayout.GUI_MARGIN;
            int filterY = this.topPos + GuiLayout.ACTION_ROW_Y;
            int buttonWidth = 64;

            filterButton = new FilterButton(filterX, filterY, buttonWidth, "gui.tubes.filter", this::openFilterScreen);
            // The marker lights when either the item filter list or the fluid filter list has
            // entries.
            filterButton.setHasFilters(!typeConfig.getFilterItems().isEmpty() || !typeConfig.getFilterFluids().isEmpty());

            boolean hasFilterUpgrade = hasFilterUpgradeInstalled(typeConfig);
            // Without a filter upgrade the button stays visible but inactive, with a warning
            // border and a tooltip that explains the lock. containerTick keeps these in sync after
            // the rebuild.
            filterButton.active = hasFilterUpgrade;   // clicking a deactivated button does nothing
            filterButton.setShowWarning(!hasFilterUpgrade);

            if (!hasFilterUpgrade) {
                filterButton.setTooltip(
                    Tooltip.create(
                        Component.translatable("gui.tubes.filter.locked.tooltip")
                    )
                );
            } else {
                filterButton.setTooltip(
                    Tooltip.create(
                        Component.translatable("gui.tubes.filter.tooltip")
                    )
                );
            }

            this.addRenderableWidget(filterButton);
        }
        
    }

    /**
     * Returns {@code true} if the filter-upgrade slot (index 2) is non-empty.
     */
    private boolean hasFilterUpgradeInstalled(TubeTypeConfig typeConfig) {
        // Index 2 is the FILTER entry in UPGRADE_SLOT_TYPES order. A missing handler, or one with
        // fewer than three slots, counts as not installed.
        if (typeConfig == null || typeConfig.upgradeSlots == null) return false;
        if (typeConfig.upgradeSlots.size() < 3) return false;
        ItemStack filterSlot = ItemUtil.getStack(typeConfig.upgradeSlots, 2);
        return !filterSlot.isEmpty();
    }
    
    /**
     * Counts how many of menu slots 36 to 38 are currently on screen, giving 0 to 3.
     */
    private int countVisibleUpgradeSlots() {
        int count = 0;
        for (int i = 0; i < 3; i++) {
            if (isSlotVisible(menu.slots.get(36 + i))) {
                count++;
            }
        }
        return count;
    }
    
    private int getVisibleControlCount(TubeBlockEntity.TransferMode mode) {
        // The switch expression covers every TransferMode constant, so adding a mode requires a
        // case here. The counts match the widgets rebuildConfigWidgets creates for each mode.
        return switch (mode) {
            case DISABLED -> 1;                // Mode only
            case INSERT -> 2;                  // Mode + Priority
            case EXTRACT, BOTH -> 3;           // Mode + Priority + Round Robin
        };
    }
    
    @Override
    protected void extractTooltip(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Order matters. The upgrade-slot tooltip replaces the item tooltip the parent would show
        // for an installed upgrade; module tabs come next, and anything else falls through to the
        // parent.
        if (renderUpgradeSlotTooltip(guiGraphics, mouseX, mouseY)) {
            return; // hovering an upgrade slot — handled
        }
        if (renderTypeTabTooltip(guiGraphics, mouseX, mouseY)) {
            return; // hovering a left-side module tab — handled
        }
        super.extractTooltip(guiGraphics, mouseX, mouseY);
    }

    private boolean renderTypeTabTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // The loop is bounded by both parallel lists. The first tab that is hovered or focused
        // wins, so a keyboard-focused tab shows its stats even when the mouse is elsewhere.
        for (int i = 0; i < typeTabButtons.size() && i < typeTabInfos.size(); i++) {
            TabButton button = typeTabButtons.get(i);
            if (!button.isHoveredOrFocused()) {
                continue;
            }

            List<Component> tooltip = buildTypeTabTooltip(typeTabInfos.get(i));
            guiGraphics.setTooltipForNextFrame(this.font, tooltip, Optional.empty(), mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Renders a tooltip for upgrade slots based on upgrade type and installed count.
     * Returns {@code true} if the tooltip was rendered.
     */
    private boolean renderUpgradeSlotTooltip(GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Without a selected type, the parent's tooltips handle these slots.
        if (selectedTypeId == null) return false;

        // Same order as UPGRADE_SLOT_TYPES, so index i pairs with menu slot 36 + i.
        UpgradeType[] slotTypes = {UpgradeType.SPEED, UpgradeType.STACK, UpgradeType.FILTER};

        for (int i = 0; i < 3; i++) {
            Slot slot = menu.slots.get(36 + i);
            if (!isSlotVisible(slot)) continue;

            int slotX = this.leftPos + slot.x;
            int slotY = this.topPos + slot.y;

            // The hit test covers the 16×16 interior from the slot's screen position. With slot.x
            // = 8, the mouse must be at leftPos + 8 to leftPos + 23 inclusive.
            if (mouseX < slotX || mouseX >= slotX + 16 || mouseY < slotY || mouseY >= slotY + 16) continue;

            // Found the hovered slot
            int upgradeCount = slot.hasItem() ? slot.getItem().getCount() : 0;
            List<Component> tooltip = buildUpgradeTooltip(slotTypes[i], upgradeCount);
            guiGraphics.setTooltipForNextFrame(this.font, tooltip, Optional.empty(), mouseX, mouseY);
            return true;
        }
        return false;
    }

    /**
     * Builds a gold name line. With upgrades installed it adds a grey "installed of max" line and
     * a green effect line; an empty slot gets a grey description and a green maximum instead. An
     * installed filter shows only its active line. The colours are plain RGB without alpha.
     */
    private List<Component> buildUpgradeTooltip(UpgradeType type, int upgradeCount) {
        List<Component> lines = new ArrayList<>();
        // The maximum for the selected transfer type, or 1 when it cannot be looked up.
        int maxAmount = getMaxUpgradeAmount(type);

        switch (type) {
            case SPEED -> {
                lines.add(Component.translatable("gui.tubes.upgrade.speed.name")
                    .withStyle(s -> s.withColor(0xFFAA00)));
                if (upgradeCount > 0) {
                    lines.add(Component.translatable("gui.tubes.upgrade.installed", upgradeCount, maxAmount)
                        .withStyle(s -> s.withColor(0xAAAAAA)));
                    lines.add(getSpeedEffectComponent(upgradeCount));
                } else {
                    lines.add(Component.translatable("gui.tubes.upgrade.speed.desc")
                        .withStyle(s -> s.withColor(0xAAAAAA)));
                    lines.add(Component.translatable("gui.tubes.upgrade.max", maxAmount)
                        .withStyle(s -> s.withColor(0x55FF55)));
                }
            }
            case STACK -> {
                lines.add(Component.translatable("gui.tubes.upgrade.stack.name")
                    .withStyle(s -> s.withColor(0xFFAA00)));
                if (upgradeCount > 0) {
                    lines.add(Component.translatable("gui.tubes.upgrade.installed", upgradeCount, maxAmount)
                        .withStyle(s -> s.withColor(0xAAAAAA)));
                    lines.add(getStackEffectComponent(upgradeCount));
                } else {
                    lines.add(Component.translatable("gui.tubes.upgrade.stack.desc")
                        .withStyle(s -> s.withColor(0xAAAAAA)));
                    lines.add(Component.translatable("gui.tubes.upgrade.max", maxAmount)
                        .withStyle(s -> s.withColor(0x55FF55)));
                }
            }
            case FILTER -> {
                lines.add(Component.translatable("gui.tubes.upgrade.filter.name")
                    .withStyle(s -> s.withColor(0xFFAA00)));
                if (upgradeCount > 0) {
                    lines.add(Component.translatable("gui.tubes.upgrade.filter.effect.active")
                        .withStyle(s -> s.withColor(0x55FF55)));
                } else {
                    lines.add(Component.translatable("gui.tubes.upgrade.filter.desc")
                        .withStyle(s -> s.withColor(0xAAAAAA)));
                    lines.add(Component.translatable("gui.tubes.upgrade.max", maxAmount)
                        .withStyle(s -> s.withColor(0x55FF55)));
                }
            }
        }

        return lines;
    }

    private Component getSpeedEffectComponent(int speedUpgradeCount) {
        // The effective interval is the base interval times the multiplier, rounded up, with a
        // minimum of 1 tick. Counts above 4 clamp to 4, and zero or less keeps 1.0. With base 10:
        // one upgrade gives 7.5 → 8 ticks and 25% faster; three give 2.5 → 3 ticks; four give 0.5
        // → 1 tick.
        int baseInterval = TubesConfig.getDefaultTransferInterval();
        int speedLevel = Math.min(speedUpgradeCount, 4);
        double multiplier = switch (speedLevel) {
            case 1 -> 0.75;
            case 2 -> 0.50;
            case 3 -> 0.25;
            case 4 -> 0.05;
            default -> 1.0;
        };
        int effectiveInterval = Math.max(1, (int) Math.ceil(baseInterval * multiplier));
        // The percentage is truncated to an int, for example multiplier 0.25 gives 75.
        int percentFaster = (int) ((1.0 - multiplier) * 100);
        return Component.translatable("gui.tubes.upgrade.speed.effect", percentFaster, effectiveInterval)
            .withStyle(s -> s.withColor(0x55FF55));
    }

    private Component getStackEffectComponent(int stackUpgradeCount) {
        // A base rate of 1 is used when no type is selected or it is unregistered; the result is
        // then shown as a raw number with " units".
        int baseRate = 1;
        TransferType<?> type = null;
        if (selectedTypeId != null) {
            var apiType = TransferTypeRegistry.get(selectedTypeId);
            if (apiType.isPresent()) {
                type = apiType.get();
                baseRate = type.getDefaultRate();
            }
        }
        // Each upgrade doubles the rate. The level is capped at 30 so the shift and the product
        // stay within long before the result is clamped to int. Rate 8 with 3 upgrades gives ×8 =
        // 64; rate 1000 with 30 upgrades exceeds the int range and is clamped to 2147483647.
        int safeLevel = Math.min(stackUpgradeCount, 30);
        long multiplier = 1L << safeLevel;
        int effectiveAmount = (int) Math.min((long) baseRate * multiplier, Integer.MAX_VALUE);
        String formatted = (type != null) ? type.formatAmount(effectiveAmount) : (effectiveAmount + " units");
        return Component.translatable("gui.tubes.upgrade.stack.effect", multiplier, formatted)
            .withStyle(s -> s.withColor(0x55FF55));
    }

    /**
     * Returns the maximum number of upgrades of {@code type} allowed for the currently selected
     * transfer type. Falls back to 1 if the info is unavailable.
     */
    private int getMaxUpgradeAmount(UpgradeType type) {
        // Any missing link (no selection, unregistered type, no capabilities, no spec) falls back
        // to a maximum of 1.
        if (selectedTypeId == null) return 1;
        var apiTypeOpt = TransferTypeRegistry.get(selectedTypeId);
        if (apiTypeOpt.isEmpty()) return 1;
        UpgradeCapabilities capabilities = apiTypeOpt.get().getUpgradeCapabilities();
        if (capabilities == null) return 1;
        UpgradeSpec spec = capabilities.get(type);
        // No spec for this upgrade type: cap at 1.
        return spec != null ? spec.max(true) : 1;
    }
    
    @Override
    protected void containerTick() {
        // Polled every tick so that inserting or removing a filter upgrade, or changes to the
        // filter lists, reach the filter button without a full rebuild.
        super.containerTick();
        updateFilterButtonState();
    }
    
    @Override
    public void extractContents(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Background
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, this.leftPos, this.topPos, 
                0, 0, this.imageWidth, this.imageHeight, 256, 256);
        
        // Labels and upgrade-slot backgrounds are drawn here, before super, so the slot items and
        // widgets the parent draws land over them.
        if (selectedTypeId != null && selectedGuiInfo != null) {
            // Section headers
            renderWidgetLabels(guiGraphics);
            renderUpgradeSlots(guiGraphics);
        } else {
            // No attached module on this side
            MutableComponent noModule = Component.translatable("gui.tubes.no_module");
            MutableComponent noModuleHint = Component.translatable("gui.tubes.no_module_hint");
            // Centred horizontally: x = leftPos + (imageWidth - text width) / 2. The hint sits 12
            // pixels below the message in a darker grey.
            guiGraphics.text(this.font, noModule, 
                this.leftPos + (this.imageWidth - this.font.width(noModule)) / 2, 
                this.topPos + 40, 0xFF666666, false);
            guiGraphics.text(this.font, noModuleHint, 
                this.leftPos + (this.imageWidth - this.font.width(noModuleHint)) / 2, 
                this.topPos + 52, 0xFF444444, false);
        }
        
        // Widgets render on top of the background
        super.extractContents(guiGraphics, mouseX, mouseY, partialTick);
    }
    
    /**
     * Render compact section headers drawn directly in screen-space.
     */
    private void renderWidgetLabels(GuiGraphicsExtractor guiGraphics) {
        // Returns when rebuildConfigWidgets built nothing, so labels never appear over an empty
        // panel.
        if (modeButtonGroup == null) return;
        
        int labelX = this.leftPos + GuiLayout.GUI_MARGIN;
        int color = ACCENT_LABEL;
        
        // "Mode" label (above mode buttons)
        guiGraphics.text(this.font, Component.translatable("gui.tubes.label.mode"),
            labelX, this.topPos + GuiLayout.MODE_LABEL_Y, color, false);
        
        // "Priority" label
        if (prioritySlider != null) {
            // Fixed offsets: the priority label is one 29-pixel row below a base of 8, and the
            // upgrades label is one more 29-pixel row down.
            guiGraphics.text(this.font, Component.translatable("gui.tubes.label.priority"),
                labelX, this.topPos + 8 + 29, color, false);
        }
        
        // "Upgrades" label
        int visibleUpgradeSlots = countVisibleUpgradeSlots();
        // Drawn only when at least one upgrade slot is on screen.
        if (visibleUpgradeSlots > 0) {
            guiGraphics.text(this.font, Component.translatable("gui.tubes.label.upgrades"),
                labelX, this.topPos + 8 + 29 + 29, color, false);
        }
        
        // Show the Actions section whenever any row of buttons is present
        boolean showActions = filterButton != null;
        // Also show whenever Crafter Template button is present
        if (selectedSide != null && selectedTypeId != null) {
            // The crafter condition is recomputed from the current config here, rather than read
            // from the crafterTemplateButton field.
            TubeSideConfig config = blockEntity.getSideConfig(selectedSide);
            if (config != null) {
                TubeTypeConfig typeConfig = config.getTypeConfig(selectedTypeId);
                if (typeConfig != null && shouldShowCrafterTemplateControls(typeConfig)) {
                    showActions = true;
                }
            }
        }
        if (showActions) {
            guiGraphics.text(this.font, Component.translatable("gui.tubes.label.actions"),
                labelX, this.topPos + GuiLayout.ACTIONS_LABEL_Y, color, false);
        }
    }
    
    private void renderUpgradeSlots(GuiGraphicsExtractor guiGraphics) {
        boolean labelDrawn = false;

        for (int i = 0; i < UPGRADE_SLOT_TYPES.length; i++) {
            // Slot 36 + i pairs with UPGRADE_SLOT_TYPES[i].
            Slot slot = menu.slots.get(36 + i);
            if (!isSlotVisible(slot)) continue;

            // Draw the section header once, just above the first visible slot
            if (!labelDrawn) {
                int labelX = this.leftPos + GuiLayout.GUI_MARGIN;
                int labelY = this.topPos + GuiLayout.UPGRADES_LABEL_Y;
                guiGraphics.text(this.font, Component.translatable("gui.tubes.label.upgrades"),
                    labelX, labelY, ACCENT_LABEL, false);
                labelDrawn = true;
            }

            // Draw the standard vanilla slot background sprite (18×18 at (7,17) in generic_54.png).
            // Offset by -1 so the 16×16 slot interior aligns with slot.x / slot.y.
            int slotX = leftPos + slot.x - 1;
            int slotY = topPos  + slot.y - 1;
            // Copies the 18×18 cell at u 7, v 17 of the 256×256 sheet.
            guiGraphics.blit(RenderPipelines.GUI_TEXTURED, SLOT_TEXTURE,
                    slotX, slotY, 7f, 17f, 18, 18, 256, 256);

            // Empty slot: show upgrade icon at reduced opacity
            if (!slot.hasItem()) {
                // slotX + 1 equals leftPos + slot.x, so the placeholder icon fills the 16×16 slot
                // interior exactly.
                renderGreyscaleUpgradeIcon(guiGraphics, UPGRADE_SLOT_TYPES[i], slotX + 1, slotY + 1);
            }
        }
    }

    /**
     * Renders the upgrade icon at reduced opacity for empty slot placeholders.
     * Uses RenderPipelines GUI_TEXTURED with color tinting for alpha transparency.
     */
    private void renderGreyscaleUpgradeIcon(GuiGraphicsExtractor guiGraphics, UpgradeType type, int x, int y) {
        Identifier icon = getUpgradeIconTexture(type);
        // Tint with alpha 0.6 for empty slot placeholder
        int tint = ARGB.colorFromFloat(0.6f, 0.6f, 0.6f, 0.6f); // Semi-transparent grey
        // colorFromFloat takes alpha first; 0.6 puts every channel at about 153 of 255, dimming
        // the icon and making it partly transparent. The whole 16×16 texture is drawn at 1:1.
        guiGraphics.blit(RenderPipelines.GUI_TEXTURED, icon, x, y, 0f, 0f, 16, 16, 16, 16, tint);
    }

    /**
     * Maps each of the three upgrade types to its item texture, used for the empty-slot
     * placeholder icons.
     */
    private Identifier getUpgradeIconTexture(UpgradeType type) {
        return switch (type) {
            case SPEED -> Identifier.fromNamespaceAndPath("tubes", "textures/item/speed_upgrade.png");
            case STACK -> Identifier.fromNamespaceAndPath("tubes", "textures/item/stack_upgrade.png");
            case FILTER -> Identifier.fromNamespaceAndPath("tubes", "textures/item/filter_upgrade.png");
        };
    }
    
    private boolean isSlotVisible(Slot slot) {
        // A slot counts as hidden when either coordinate equals GuiLayout.OFF_SCREEN.
        return slot.x != GuiLayout.OFF_SCREEN && slot.y != GuiLayout.OFF_SCREEN;
    }
    
    /**
     * Coordinates here are relative to the panel's corner. Only the inventory title is drawn, at
     * fixed y 129, so the screen title never appears.
     */
    protected void extractLabels(@NotNull GuiGraphicsExtractor guiGraphics, int mouseX, int mouseY) {
        // Only render player inventory title - module GUI info is rendered in panel
        guiGraphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX - 1, 129, 0xFF404040, false);
    }
    
    /**
     * Returns the direction name, with " - " and the neighbour block's name appended when a block
     * entity is there; copy() gives a mutable component to append to.
     */
    private Component getSideTabTooltip(Direction side) {
        Component directionName = Component.translatable("direction.tubes." + side.getName());
        BlockEntity connected = getConnectedBlock(side);
        if (connected != null) {
            Component blockName = connected.getBlockState().getBlock().getName();
            return directionName.copy().append(" - ").append(blockName);
        }
        return directionName;
    }
    
    /**
     * The menu is told first, then the panel is rebuilt from the type config's mode to choose its
     * widgets, and finally the filter button state is refreshed.
     */
    private void onModeChanged(TubeBlockEntity.TransferMode newMode) {
        menu.setMode(newMode);
        rebuildConfigWidgets();
        updateFilterButtonState();
    }
    
    /**
     * Only forwarded to the menu; the layout does not depend on the priority, so no rebuild is
     * needed.
     */
    private void onPriorityChanged(int newPriority) {
        menu.setPriority(newPriority);
    }
    
    /**
     * Only forwarded to the menu; toggling does not change which widgets exist.
     */
    private void onRoundRobinChanged(boolean enabled) {
        menu.setRoundRobin(enabled);
    }
    
    private void openFilterScreen() {
        // Filter GUI targets the selected type/tab when available.
        // Falls back to the item type when nothing is selected.
        Identifier previewTypeId = selectedTypeId != null
            ? selectedTypeId
            : ItemTransferType.ID;
        // The request carries the tube position, side and type; the item type id is sent when
        // nothing is selected.
        var packet = new OpenFilterPacket(
            blockEntity.getBlockPos(), selectedSide, previewTypeId);
        ClientPacketDistributor.sendToServer(packet);
    }

    private void copyCrafterTemplate() {
        if (selectedTypeId == null || selectedSide == null) return;
        // Holding Shift at the moment of the click turns the request into clearing the stored
        // template.
        boolean clear = Minecraft.getInstance().hasShiftDown();
        ClientPacketDistributor.sendToServer(new CrafterTemplatePacket(
            blockEntity.getBlockPos(), selectedSide, selectedTypeId, clear));
    }
    
    private void onSideTabClicked(Direction newSide) {
        // Clicking the current side again does nothing: no rebuild and no packet.
        if (selectedSide == newSide) return;
        selectedSide = newSide;
        menu.switchSide(newSide);
        
        // Update top tab selection visuals
        for (var entry : sideTabButtons.entrySet()) {
            entry.getValue().setSelected(entry.getKey() == newSide);
        }
        
        // Rebuild type tabs for new side (only attached modules)
        List<TransferTypeGuiInfo> attachedInfos = getAttachedModuleInfos();
        // Picks the first attached module in sorted order, the same rule initializeSelectedModule
        // uses.
        if (!attachedInfos.isEmpty()) {
            selectedGuiInfo = attachedInfos.getFirst();
            selectedTypeId = selectedGuiInfo.id();
            menu.switchType(selectedTypeId);
        } else {
            selectedGuiInfo = null;
            selectedTypeId = null;
        }
        
        // Both rebuilds read the new selection, so they run only after it has been set above.
        rebuildTypeTabButtons();
        rebuildConfigWidgets();
        
        // Always notify server for side tab switch (so module detection updates)
        Identifier typeId = selectedTypeId != null ? selectedTypeId 
            : ItemTransferType.ID;
        ClientPacketDistributor.sendToServer(
            new SwitchTabPacket(newSide, typeId)
        );
    }
    
    private void onTypeGuiClicked(TransferTypeGuiInfo info) {
        selectedGuiInfo = info;
        selectedTypeId = info.id();
        
        // Update tab selection visuals
        List<TransferTypeGuiInfo> attachedInfos = getAttachedModuleInfos();
        // Selection is matched by position. Button i was built from entry i of the same sorted
        // query, so the indices line up as long as the attached modules have not changed.
        for (int i = 0; i < typeTabButtons.size(); i++) {
            typeTabButtons.get(i).setSelected(
                i < attachedInfos.size() && attachedInfos.get(i).id().equals(info.id()));
        }
        
        // Notify menu of type change for proper slot positioning
        menu.switchType(info.id());
        // The control widgets depend on selectedTypeId, which is set at the top of this method.
        rebuildConfigWidgets();
        
        // Notify server of GUI switch with type ID for proper action targeting
        ClientPacketDistributor.sendToServer(
            new SwitchTabPacket(selectedSide, info.id())
        );
    }
    
    /** Returns attached module GUI infos for the current side, sorted by ID. */
    private List<TransferTypeGuiInfo> getAttachedModuleInfos() {
        // Empty when there is no tube or no side.
        List<TransferTypeGuiInfo> attached = new ArrayList<>();
        if (blockEntity == null || selectedSide == null) return attached;
        
        Map<Identifier, ItemStack> attachedModules 
            = blockEntity.getAttachedModules(selectedSide);
        
        for (var info : registeredTypes) {
            ItemStack moduleStack = attachedModules.get(info.id());
            // A module counts as attached only when a non-empty stack is stored under its id.
            if (moduleStack != null && !moduleStack.isEmpty()) {
                attached.add(info);
            }
        }
        
        // Sorting case-insensitively on the full "namespace:path" string makes tab order and the
        // default module independent of registry order; for example "tubes:Fluid" sorts before
        // "tubes:item".
        attached.sort((a, b) -> a.id().toString().compareToIgnoreCase(b.id().toString()));
        return attached;
    }
    
    /** Side tab icon — the block item in the neighbour tile, or an empty stack if none. */
    private ItemStack getSideIcon(Direction side) {
        BlockEntity connected = getConnectedBlock(side);
        if (connected != null) {
            Item blockItem = connected.getBlockState().getBlock().asItem();
            // Blocks without an item form return AIR from asItem, which would give an empty icon.
            if (blockItem != Items.AIR) {
                return new ItemStack(blockItem);
            }
        }
        return ItemStack.EMPTY;
    }
    
    /** Type tab icon — item or block from the TransferType's guiIcon identifier. */
    private ItemStack getTypeIcon(TransferTypeGuiInfo info) {
        Optional<TransferType<?>> apiTypeOpt = 
            TransferTypeRegistry.get(info.id());
        if (apiTypeOpt.isEmpty()) return ItemStack.EMPTY;
        
        // The icon id is tried as an item, then as a block's item, then falls back to the barrier
        // item, so a type tab never has a blank icon.
        var iconLoc = apiTypeOpt.get().getGuiInfo().icon();
        var item = BuiltInRegistries.ITEM.getOptional(iconLoc).orElse(null);
        if (item == null || item == Items.AIR) {
            var blockOpt = BuiltInRegistries.BLOCK.getOptional(iconLoc);
            if (blockOpt.isPresent()) {
                item = blockOpt.get().asItem();
            }
        }
        if (item == null || item == Items.AIR) {
            item = Items.BARRIER;
        }
        return item.getDefaultInstance();
    }
    
    @Nullable
    private BlockEntity getConnectedBlock(Direction side) {
        if (blockEntity == null) return null;
        if (blockEntity.getLevel() == null) return null;
        // Looks up the block entity one step toward the side. Returns null without a tube or
        // level, or when no block entity is there.
        return blockEntity.getLevel().getBlockEntity(blockEntity.getBlockPos().relative(side));
    }
    
    private boolean isBlockConnected(Direction side) {
        return getConnectedBlock(side) != null;
    }
    
    /** Returns true if this side is occupied by another TubeBlockEntity. */
    private boolean isConnectedToTube(Direction side) {
        BlockEntity be = getConnectedBlock(side);
        // instanceof is false for null, so a side with no block entity is not treated as a tube.
        return be instanceof TubeBlockEntity;
    }
    
    private boolean isEnergyType(@Nullable Identifier id) {
        if (id == null) return false;
        // A type counts as energy when its filter kind is NONE; an unregistered id gives false.
        return TransferTypeRegistry.get(id)
            .map(t -> t.getFilterKind() == TransferType.FilterKind.NONE)
            .orElse(false);
    }
    
    /** Per-type accent colour, forced to full opacity when the alpha byte is zero. */
    private int getTypeAccentColor(TransferTypeGuiInfo info) {
        Optional<TransferType<?>> apiTypeOpt = 
            TransferTypeRegistry.get(info.id());
        if (apiTypeOpt.isEmpty()) return ACCENT_LABEL;
        int color = apiTypeOpt.get().getModuleColor();
        // Alpha 0 is read as "no alpha given": 0x3366CC becomes 0xFF3366CC, while colours that
        // already carry alpha are kept unchanged.
        return (color >>> 24 == 0) ? (0xFF000000 | color) : color;
    }
    
    /** Updates the filter button's active state and warning border when the selection/config changes. */
    private void updateFilterButtonState() {
        // Nothing to refresh when the filter button was not built for the current mode or type.
        if (filterButton == null || selectedTypeId == null) return;
        
        TubeSideConfig config = blockEntity.getSideConfig(selectedSide);
        if (config == null) return;
        
        TubeTypeConfig typeConfig = config.getTypeConfig(selectedTypeId);
        if (typeConfig == null) return;
        
        boolean hasFilterUpgrade = hasFilterUpgradeInstalled(typeConfig);
        filterButton.active = hasFilterUpgrade;
        filterButton.setHasFilters(!typeConfig.getFilterItems().isEmpty() || !typeConfig.getFilterFluids().isEmpty());
        filterButton.setShowWarning(!hasFilterUpgrade);

        if (!hasFilterUpgrade) {
            filterButton.setTooltip(
                Tooltip.create(
                    Component.translatable("gui.tubes.filter.locked.tooltip")
                )
            );
        } else {
            // With the upgrade installed, the tooltip is cleared.
            filterButton.setTooltip(null);
        }

        if (crafterTemplateButton != null) {
            crafterTemplateButton.setHasFilters(hasCrafterTemplate(typeConfig));
        }
    }

    private boolean shouldShowCrafterTemplateControls(TubeTypeConfig typeConfig) {
        // Crafter controls appear only in INSERT or BOTH mode, for item-filter types, and when the
        // neighbour on the selected side is a vanilla crafter.
        if (typeConfig.mode == TubeBlockEntity.TransferMode.DISABLED) {
            return false;
        }
        if (typeConfig.mode == TubeBlockEntity.TransferMode.EXTRACT) {
            return false;
        }
        if (selectedTypeId == null || selectedSide == null) {
            return false;
        }
        if (!isItemType(selectedTypeId)) {
            return false;
        }

        BlockEntity connected = getConnectedBlock(selectedSide);
        return connected instanceof CrafterBlockEntity;
    }

    private boolean hasCrafterTemplate(TubeTypeConfig typeConfig) {
        // A template counts as stored when any entry is a non-null, non-empty stack.
        return typeConfig.getCrafterTemplate().stream().anyMatch(stack -> stack != null && !stack.isEmpty());
    }

    private boolean isItemType(@Nullable Identifier id) {
        if (id == null) {
            return false;
        }
        // True only for registered types whose filter kind is ITEM.
        return TransferTypeRegistry.get(id)
            .map(t -> t.getFilterKind() == TransferType.FilterKind.ITEM)
            .orElse(false);
    }
}
