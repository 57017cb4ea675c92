// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.block.model;

/** Settings for showing a block model outside the world (e.g. carried or as a payload). */
public final class BlockDisplayContext {
    private BlockDisplayContext() {
    }

    public static BlockDisplayContext create() {
        return new BlockDisplayContext();
    }
}
