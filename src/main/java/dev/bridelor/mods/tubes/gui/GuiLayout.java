/*
 * Fixed pixel sizes and coordinates for the tube GUIs. Only getUpgradeSlotX computes a value;
 * every other member is a constant, some built from others.
 */
package dev.bridelor.mods.tubes.gui;

/**
 * Centralized GUI coordinates and spacing constants.
 */
public class GuiLayout {
    // Basic dimensions
    public static final int GUI_WIDTH = 176;
    public static final int GUI_MARGIN = 8;

    // Spacing
    public static final int SPACING_SMALL = 2;
    public static final int SPACING_MEDIUM = 4;
    public static final int SPACING_LARGE = 8;

    // Slot/Button sizes
    public static final int SLOT_SIZE = 18;
    public static final int BUTTON_HEIGHT = 20;

    // Y-coordinate layout
    public static final int TYPE_TAB_START_Y = 30;
    public static final int PANEL_Y = TYPE_TAB_START_Y;
    public static final int PANEL_HEIGHT_MAX = 101;

    // Right panel content coordinates
    public static final int FLOW_CARD_W = 168;
    public static final int LABEL_SIZE = 7;
    public static final int ACTION_SIZE = SLOT_SIZE;
    public static final int SPACING = SPACING_SMALL;

    // Row Y-coordinates relative to panel top (PANEL_Y)
    public static final int MODE_LABEL_Y = 8;
    /**
     * Each row sits one label height plus SPACING below its label: 8 + 7 + 2 = 17.
     */
    public static final int MODE_ROW_Y = MODE_LABEL_Y + LABEL_SIZE + SPACING;
    /**
     * The RR label shares the mode label's row, and RR_TOGGLE_X moves it to x 88.
     */
    public static final int RR_LABEL_Y = MODE_LABEL_Y;
    public static final int RR_TOGGLE_Y = RR_LABEL_Y + LABEL_SIZE + SPACING;
    public static final int RR_TOGGLE_X = 88;
    /**
     * The chain continues from the panel top: priority label 17 + 20 = 37, priority row 46,
     * upgrades label 66, upgrade row 75.
     */
    public static final int PRIORITY_LABEL_Y = RR_TOGGLE_Y + BUTTON_HEIGHT;
    public static final int PRIORITY_ROW_Y = PRIORITY_LABEL_Y + LABEL_SIZE + SPACING;
    public static final int UPGRADES_LABEL_Y = PRIORITY_ROW_Y + BUTTON_HEIGHT;
    public static final int UPGRADE_ROW_Y = UPGRADES_LABEL_Y + LABEL_SIZE + SPACING;
    public static final int ACTIONS_LABEL_Y = 96;
    /**
     * The action row sits at 96 + 7 + 2 = 105.
     */
    public static final int ACTION_ROW_Y = ACTIONS_LABEL_Y + LABEL_SIZE + SPACING;

    // Bottom area
    public static final int PLAYER_INV_X = 7;
    public static final int PLAYER_INV_Y = 139;
    /**
     * The hotbar is 58 pixels below the inventory top: 139 + 58 = 197.
     */
    public static final int HOTBAR_Y = PLAYER_INV_Y + 58;

    // Special elements
    public static final int UPGRADE_AREA_OFFSET_Y = 4;
    public static final int UPGRADE_SLOT_START_X = GUI_MARGIN;
    public static final int UPGRADE_SLOT_SPACING = SLOT_SIZE;
    public static final int OFF_SCREEN = -1000;

    // Helper method for upgrade slot X-coordinate
    public static int getUpgradeSlotX(int slotIndex) {
        // Slots sit edge to edge from the margin, so index 2 gives 8 + 2 * 18 = 44.
        return UPGRADE_SLOT_START_X + slotIndex * UPGRADE_SLOT_SPACING;
    }
}
