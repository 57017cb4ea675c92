// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item;

/** Where an item model is shown. */
public enum ItemDisplayContext {
    NONE,
    GUI,
    GROUND,
    FIXED
}
