// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.resources.model;

/** Names a model in messages about what it looked up. */
@FunctionalInterface
public interface ModelDebugName {
    String debugName();
}
