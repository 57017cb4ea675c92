// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.entity.player;

/** What a player may do; instabuild is creative mode. */
public class Abilities {
    public boolean instabuild;
}
