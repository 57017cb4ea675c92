// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer.item;

import net.minecraft.world.Container;
import net.neoforged.neoforge.transfer.ResourceHandler;

/** What sits at a position for a hopper: a vanilla container, else an item handler, else nothing. */
public record ContainerOrHandler(Container container, ResourceHandler<ItemResource> itemHandler) {
    public static final ContainerOrHandler EMPTY = new ContainerOrHandler(null, null);

    public boolean isEmpty() {
        return container == null && itemHandler == null;
    }
}
