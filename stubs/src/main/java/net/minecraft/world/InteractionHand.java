// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world;

/** The hand an action is made with. */
public enum InteractionHand {
    MAIN_HAND,
    OFF_HAND
}
