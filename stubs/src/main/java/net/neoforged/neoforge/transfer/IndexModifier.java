// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.transfer;

import net.neoforged.neoforge.transfer.resource.Resource;

/** Sets an index of a handler directly, outside any transaction (as menu slots do). */
@FunctionalInterface
public interface IndexModifier<T extends Resource> {
    void set(int index, T resource, int amount);
}
