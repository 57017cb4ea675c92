// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.inventory;

/** How a slot was clicked: a plain click (pick up or place) or a shift-click (quick move). */
public enum ClickType {
    PICKUP,
    QUICK_MOVE
}
