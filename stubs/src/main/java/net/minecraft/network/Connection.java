// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.network;

/** The link between the integrated server and the client; one side of it. */
public final class Connection {
    public static final Connection LOCAL = new Connection();

    private Connection() {
    }
}
