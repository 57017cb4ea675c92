// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.network.handling;

/** Handles one kind of payload. */
@FunctionalInterface
public interface IPayloadHandler<T> {
    void handle(T payload, IPayloadContext context);
}
