// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.fml.event;

/** Marks the events that are posted on a mod's own event bus. */
public interface IModBusEvent {
}
