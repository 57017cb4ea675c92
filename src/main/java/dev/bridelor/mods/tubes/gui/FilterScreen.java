/*
 * Client screen that edits one tube side's filter for one transfer type. The filter mode and match
 * mode are read from the block entity's side config when the screen is constructed, and the ghost
 * slots are filled in init. Edits stay local until the apply button sends an ApplyTubeFilterPacket
 * and closes the screen. A right-click puts a one-item copy of the carried stack in a ghost slot
 * and mouse button index 3 clears it, so no real items move. Drawing goes background, then slot
 * cells and ghost items, then the inherited content, and ghost-slot tooltips are queued before the
 * inherited tooltips.
 */
package dev.bridelor.mods.tubes.gui;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.gui.component.GhostSlotGrid;
import dev.bridelor.mods.tubes.network.filter.FilterMode;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jetbrains.annotations.NotNull;

/**
 * Client-side screen for configuring tube filters.
 * Displays a 3x3 ghost slot grid for filter items.
 */
public class FilterScreen extends AbstractContainerScreen<FilterMenu> {
    private static final Identifier TEXTURE = Identifier.fromNamespaceAndPath("tubes", "textures/gui/filter_gui.png");
    /**
     * Only the 18x18 cell at (7, 17) of this vanilla container texture is sampled, as the
     * background of each ghost slot.
     */
    private static final Identifier SLOT_TEXTURE = Identifier.withDefaultNamespace("textures/gui/container/generic_54.png");
    
    private static final int GRID_ROWS = 3;
    private static final int GRID_COLS = 3;
    private static final int GRID_X_OFFSET = 116;
    private static final int GRID_Y_OFFSET = 18;
    /**
     * Upper bound on the item entries applyFilter sends; the grid list itself is padded to at
     * least nine entries.
     */
    private static final int MAX_FILTER_ENTRIES = 27;
    
    private final TubeBlockEntity blockEntity;
    private final Direction side;
    /**
     * Never null, because the constructor falls back to ItemTransferType.ID when the menu supplies
     * none.
     */
    private final Identifier transferTypeId;
    
    /**
     * Created in init and reused when init runs again, so a resize keeps slot edits that were not
     * applied; null only before the first init.
     */
    private GhostSlotGrid<ItemStack> ghostSlotGrid;
    /**
     * Working copies of the two modes, changed only by the buttons and sent only by applyFilter.
     */
    private FilterMode filterMode;
    private ApplyTubeFilterPacket.MatchMode matchMode;
    
    // Buttons
    private Button filterModeButton;
    private Button applyButton;
    private Button cancelButton;
    /**
     * Holds the match-mode buttons in MatchMode.values() order, which setMatchMode relies on to
     * map a button index to its mode.
     */
    private final List<Button> matchModeButtons = new ArrayList<>();
    
    public FilterScreen(FilterMenu menu, Inventory playerInventory, Component title) {
        // The panel is 176 by 186, so the inventory label set below lands at 186 - 94 = 92 from
        // the panel top.
        super(menu, playerInventory, title, 176, 186);
        this.blockEntity = menu.getBlockEntity();
        this.side = menu.getSide();
        Identifier menuTypeId = menu.getTransferTypeId();
        // A null type id from the menu falls back to the item transfer type.
        this.transferTypeId = (menuTypeId != null) ? menuTypeId : ItemTransferType.ID;
        
        this.titleLabelX = 8;
        this.titleLabelY = 6;
        this.inventoryLabelX = 8;
        this.inventoryLabelY = this.imageHeight - 94;
        
        // Load existing filter settings from block entity
        loadFilterSettings();
    }
    
    /**
     * Runs once from the constructor, before init needs both modes for button labels and enabled
     * states; a missing side config or type config gives WHITELIST and IGNORE_NBT.
     */
    private void loadFilterSettings() {
        TubeTypeConfig typeConfig = getTypeConfig();
        if (typeConfig != null) {
            this.filterMode = typeConfig.getFilterMode();
            this.matchMode = typeConfig.getMatchMode();
        } else {
            this.filterMode = FilterMode.WHITELIST;
            this.matchMode = ApplyTubeFilterPacket.MatchMode.IGNORE_NBT;
        }
    }

    @Override
    protected void init() {
        super.init();
        
        // Create ghost slot grid with existing filter items, or with the unsaved edits when the
        // screen is built again after a resize
        List<ItemStack> filterItems = new ArrayList<>();
        TubeTypeConfig typeConfig = getTypeConfig();
        // init runs again on resize, and reusing the old grid's items keeps unapplied edits
        // instead of reloading the saved config.
        if (this.ghostSlotGrid != null) {
            filterItems.addAll(this.ghostSlotGrid.getItems());
        } else if (typeConfig != null) {
            filterItems.addAll(typeConfig.getFilterItems());
        }
        // Pad to 9 slots
        while (filterItems.size() < 9) {
            // Padding only grows the list, so a config with more than nine items keeps all of
            // them.
            filterItems.add(ItemStack.EMPTY);
        }
        
        int gridX = this.leftPos + GRID_X_OFFSET;
        int gridY = this.topPos + GRID_Y_OFFSET;
        // With 18-pixel cells the 3x3 grid spans x 116 to 170 and y 18 to 72 relative to the
        // panel, ending 6 pixels inside the 176-wide panel.
        this.ghostSlotGrid = new GhostSlotGrid<>(gridX, gridY, GRID_ROWS, GRID_COLS, filterItems, GhostSlotGrid.SlotType.ITEM);
        
        // Filter mode toggle button (top left)
        matchModeButtons.clear();
        // The list was cleared just above so that a re-init does not append a second set of
        // buttons and break setMatchMode's index mapping.
        this.filterModeButton = Button.builder(getFilterModeText(), btn -> toggleFilterMode())
                .bounds(this.leftPos + 8, this.topPos + 18, 60, 20)
                .tooltip(Tooltip.create(getFilterModeTooltip()))
                .build();
        addRenderableWidget(this.filterModeButton);
        
        // Match mode buttons (below filter mode)
        if (isItemFilterType()) {
            int startX = this.leftPos + 8;
            // Thirty-six pixels below the filter mode button's top, which leaves room for the
            // match-mode label drawn at y 44.
            int startY = this.topPos + 18 + 36;
            
            ApplyTubeFilterPacket.MatchMode[] modes = ApplyTubeFilterPacket.MatchMode.values();
            for (int i = 0; i < modes.length; i++) {
                final ApplyTubeFilterPacket.MatchMode mode = modes[i];
                // The match-mode buttons step 22 pixels apart; with the four modes, the last one
                // starts at x 8 + 3 * 22 = 74.
                Button btn = Button.builder(Component.literal(getMatchModeSymbol(mode)), b -> setMatchMode(mode))
                        .bounds(startX + i * 22, startY, 20, 20)
                        .tooltip(Tooltip.create(getMatchModeTooltip(mode)))
                        .build();
                // The button for the current mode is disabled, which marks it as the selected one.
                btn.active = (mode != this.matchMode);
                matchModeButtons.add(btn);
                addRenderableWidget(btn);
            }
        }
        
        // Bottom buttons - Cancel (x) on left, Apply (+) on right of ghost slot grid
        int buttonY = this.topPos + 18 + 54 + 2;
        // buttonY is 18 + 54 + 2 = 74, two pixels under the grid. Cancel sits under the first
        // column and apply at 116 + 36 = 152 under the third, so both line up with the grid edges.
        int buttonX = this.leftPos + GRID_X_OFFSET;
        
        // Cancel only closes the screen, so local edits are discarded without a packet.
        cancelButton = Button.builder(Component.literal("x"), btn -> onClose())
                .bounds(buttonX, buttonY, 18, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.tubes.filter.cancel")))
                .build();
        addRenderableWidget(cancelButton);
        
        applyButton = Button.builder(Component.literal("+"), btn -> applyFilter())
                .bounds(buttonX + 18 * 2, buttonY, 18, 18)
                .tooltip(Tooltip.create(Component.translatable("gui.tubes.filter.apply")))
                .build();
        addRenderableWidget(applyButton);
    }
    
    private boolean isItemFilterType() {
        // An unregistered id falls back to a name test: any path that does not contain "fluid", in
        // any letter case, counts as an item filter. This runs again every time the labels are
        // drawn.
        var apiOpt = TransferTypeRegistry.get(transferTypeId);
        if (apiOpt.isPresent()) {
            return apiOpt.get().getFilterKind() == TransferType.FilterKind.ITEM;
        }
        return !transferTypeId.getPath().toLowerCase().contains("fluid");
    }
    
    private TubeTypeConfig getTypeConfig() {
        TubeSideConfig config = blockEntity.getSideConfig(side);
        // Null when the side has no config; otherwise whatever the side config returns for this
        // type id.
        return config == null ? null : config.getTypeConfig(transferTypeId);
    }
    
    private Component getFilterModeText() {
        return Component.translatable(filterMode == FilterMode.WHITELIST 
                ? "gui.tubes.filter.whitelist" 
                : "gui.tubes.filter.blacklist");
    }
    
    private Component getFilterModeTooltip() {
        return Component.translatable(filterMode == FilterMode.WHITELIST 
                ? "gui.tubes.filter.whitelist.tooltip" 
                : "gui.tubes.filter.blacklist.tooltip");
    }
    
    private void toggleFilterMode() {
        filterMode = (filterMode == FilterMode.WHITELIST) ? FilterMode.BLACKLIST : FilterMode.WHITELIST;
        // The button was built with the previous label, so both its message and its tooltip have
        // to be refreshed here.
        filterModeButton.setMessage(getFilterModeText());
        filterModeButton.setTooltip(Tooltip.create(getFilterModeTooltip()));
    }
    
    private String getMatchModeSymbol(ApplyTubeFilterPacket.MatchMode mode) {
        return switch (mode) {
            case EXACT -> "=";
            case IGNORE_NBT -> "N";
            case IGNORE_DAMAGE -> "*";
            case TAG_BASED -> "#";
        };
    }
    
    private Component getMatchModeTooltip(ApplyTubeFilterPacket.MatchMode mode) {
        return Component.translatable(switch (mode) {
            case EXACT -> "gui.tubes.filter.match.exact.tooltip";
            case IGNORE_DAMAGE -> "gui.tubes.filter.match.ignore_damage.tooltip";
            case IGNORE_NBT -> "gui.tubes.filter.match.ignore_nbt.tooltip";
            case TAG_BASED -> "gui.tubes.filter.match.tag_based.tooltip";
        });
    }
    
    private void setMatchMode(ApplyTubeFilterPacket.MatchMode mode) {
        this.matchMode = mode;
        ApplyTubeFilterPacket.MatchMode[] modes = ApplyTubeFilterPacket.MatchMode.values();
        // Index i maps to modes[i] only because init added the buttons in values() order. For
        // non-item types the list is empty, so only the field changes.
        for (int i = 0; i < matchModeButtons.size() && i < modes.length; i++) {
            matchModeButtons.get(i).active = (modes[i] != matchMode);
        }
    }
    
    @Override
    protected void extractTooltip(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Check for ghost slot hover first
        renderGhostSlotTooltips(graphics, mouseX, mouseY);
        
        // Then render normal tooltips (buttons)
        super.extractTooltip(graphics, mouseX, mouseY);
    }
    
    /**
     * Order matters: the background goes first, then the slot cells and ghost items, and the
     * inherited pass draws over them.
     */
    @Override
    public void extractContents(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTicks) {
        // Render background
        graphics.blit(RenderPipelines.GUI_TEXTURED, TEXTURE, 
            leftPos, topPos, 0F, 0F, imageWidth, imageHeight, 256, 256);
        
        // Render ghost slots
        renderGhostSlots(graphics);
        
        super.extractContents(graphics, mouseX, mouseY, partialTicks);
    }
    
    private void renderGhostSlots(GuiGraphicsExtractor graphics) {
        int gridX = this.leftPos + GRID_X_OFFSET;
        int gridY = this.topPos + GRID_Y_OFFSET;
        
        // Render slot backgrounds and border
        for (int row = 0; row < GRID_ROWS; row++) {
            for (int col = 0; col < GRID_COLS; col++) {
                int slotX = gridX + col * 18;
                int slotY = gridY + row * 18;
                
                // Copies the same 18x18 texture cell under each of the nine grid positions.
                graphics.blit(RenderPipelines.GUI_TEXTURED, SLOT_TEXTURE, 
                    slotX, slotY, 7f, 17f, 18, 18, 256, 256);
            }
        }
        
        // Render items on top
        ghostSlotGrid.renderItems(graphics, this.font);
    }

    private void renderGhostSlotTooltips(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Only render tooltips for ghost slots (item filters)
        ghostSlotGrid.getSlotAt(mouseX, mouseY).ifPresent(slotIndex -> {
            // A slot the grid reports as non-empty still shows no tooltip if its stack is empty.
            if (!ghostSlotGrid.isEmpty(slotIndex)) {
                ItemStack stack = ghostSlotGrid.getItems().get(slotIndex);
                if (!stack.isEmpty()) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(stack.getHoverName());
                    tooltip.add(Component.translatable("gui.tubes.filter.slot.clear.hint")
                            .withStyle(s -> s.withColor(0x666666)));
                    
                    // Use the graphics tooltip system
                    graphics.setTooltipForNextFrame(this.font, tooltip, Optional.empty(), mouseX, mouseY);
                }
            } else {
                // Empty slot tooltip
                List<Component> tooltip = new ArrayList<>();
                tooltip.add(Component.translatable("gui.tubes.filter.slot.empty")
                        .withStyle(s -> s.withColor(0xAAAAAA)));
                tooltip.add(Component.translatable("gui.tubes.filter.slot.empty.hint")
                        .withStyle(s -> s.withColor(0x888888)));
                
                graphics.setTooltipForNextFrame(this.font, tooltip, Optional.empty(), mouseX, mouseY);
            }
        });
    }
    
    @Override
    protected void extractLabels(@NotNull GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        Component title = Component.translatable("gui.tubes.filter.title");
        // Label coordinates are relative to the panel, like titleLabelX. The title comes from a
        // fixed translation key, not from the menu title.
        graphics.text(this.font, title, this.titleLabelX, this.titleLabelY, 0xFF404040, false);
        graphics.text(this.font, this.playerInventoryTitle, this.inventoryLabelX, this.inventoryLabelY, 0xFF404040, false);
        
        if (isItemFilterType()) {
            // Drawn at y 44, ten pixels above the match buttons at y 54, and only when those
            // buttons exist.
            graphics.text(this.font, Component.translatable("gui.tubes.filter.match_mode"), 
                8, 44, 0xFF404040, false);
        }
    }
    
    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        double mouseX = event.x();
        double mouseY = event.y();
        int button = event.button();
        
        // Ghost slots react to right-click (1) and mouse button 4 (3)
        if (button == 1 || button == 3) {
            Optional<Integer> slotOpt = ghostSlotGrid.getSlotAt(mouseX, mouseY);
            if (slotOpt.isPresent()) {
                handleGhostSlotClick(slotOpt.get(), button);
                return true;
            }
        }
        
        return super.mouseClicked(event, doubleClick);
    }
    
    private void handleGhostSlotClick(int slotIndex, int button) {
        // A right-click with an empty cursor leaves the slot as it is; only button 3 clears a
        // slot.
        if (button == 1) {
            // Right-click: Place one item from cursor as ghost
            ItemStack cursorStack = menu.getCarried();
            if (!cursorStack.isEmpty()) {
                // A copy with count 1 is stored and the carried stack is not changed, so carrying
                // 64 items leaves a ghost of one.
                ItemStack ghostCopy = cursorStack.copy();
                ghostCopy.setCount(1);
                // The grid sees the change only through the list that getItems returns.
                ghostSlotGrid.getItems().set(slotIndex, ghostCopy);
            }
        } else if (button == 3) {
            // Mouse button 4: Clear slot
            ghostSlotGrid.getItems().set(slotIndex, ItemStack.EMPTY);
        }
    }
    
    private void applyFilter() {
        // Collect ghost items (filter out empty)
        List<ItemStack> filterItems = new ArrayList<>();
        // Empty slots are dropped, so slot positions are lost: items in slots 0 and 4 become a
        // two-entry list.
        for (ItemStack stack : ghostSlotGrid.getItems()) {
            if (!stack.isEmpty()) {
                filterItems.add(stack);
            }
        }
        // Clamp to MAX_FILTER_ENTRIES
        if (filterItems.size() > MAX_FILTER_ENTRIES) {
            // subList keeps the first 27 entries in slot order.
            filterItems = filterItems.subList(0, MAX_FILTER_ENTRIES);
        }
        
        // No fluid entries are sent from this screen
        List<Identifier> filterFluids = new ArrayList<>();
        
        // Send packet to server
        ApplyTubeFilterPacket packet = new ApplyTubeFilterPacket(
            blockEntity.getBlockPos(),
            side,
            transferTypeId,
            filterMode,
            matchMode,
            filterItems,
            filterFluids
        );
        
        ClientPacketDistributor.sendToServer(packet);
        // The screen closes right after sending, whatever becomes of the packet on the server.
        onClose();
    }
}
