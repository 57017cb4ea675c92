package dev.bridelor.mods.tubes.client.model;

/**
 * Defines the type of connection on a tube face.
 */
public enum ConnectionType {
    /**
     * No connection on this face.
     */
    NONE,

    /**
     * Tube-to-tube connection.
     */
    TUBE,

    /**
     * Tube-to-endpoint connection.
     */
    ENDPOINT;

    /**
     * Returns true if this connection type has a box extension.
     */
    public boolean hasExtension() {
        // Both TUBE and ENDPOINT get an arm; only NONE has none.
        return this != NONE;
    }

    /**
     * Returns true if this is a tube-to-tube connection.
     */
    public boolean isTube() {
        return this == TUBE;
    }

    /**
     * Returns true if this is an endpoint connection.
     */
    public boolean isEndpoint() {
        return this == ENDPOINT;
    }
}
