// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item;

/** Whether the player asked for advanced tooltips. */
public enum TooltipFlag {
    NORMAL,
    ADVANCED;

}
