// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.api.distmarker;

/** Which kind of game is running: a client (with an integrated server) or a dedicated server. */
public enum Dist {
    CLIENT,
    DEDICATED_SERVER;

    public boolean isClient() {
        return this == CLIENT;
    }
}
