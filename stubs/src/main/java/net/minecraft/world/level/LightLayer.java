// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level;

/** The two kinds of light: from the sky and from light-giving blocks. */
public enum LightLayer {
    SKY, BLOCK
}
