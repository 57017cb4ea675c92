// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.inventory;

/** A kind of menu; filled in with the GUI. */
public class MenuType<T extends AbstractContainerMenu> {
}
