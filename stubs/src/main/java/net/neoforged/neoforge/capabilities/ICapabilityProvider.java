// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.capabilities;

/** Answers a capability for an object (such as a block entity) and a context, or null. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    T getCapability(O object, C context);
}
