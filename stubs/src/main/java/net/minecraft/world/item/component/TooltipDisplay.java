// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.item.component;

/** Which tooltip parts are shown; everything here. */
public final class TooltipDisplay {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay();

    private TooltipDisplay() {
    }
}
