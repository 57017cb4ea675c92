package dev.bridelor.mods.tubes.api.transfer;

/**
 * Enum for transfer operation failure reasons.
 */
public enum FailureReason {
    /**
     * No failure - operation succeeded
     */
    NONE,
    
    /**
     * Source is empty (nothing to extract)
     */
    SOURCE_EMPTY,
    
    /**
     * Destination is full (cannot insert)
     */
    DESTINATION_FULL,
    
    /**
     * Type mismatch between source and destination
     */
    TYPE_MISMATCH,
    
    /**
     * Filter rejected the operation
     */
    FILTER_REJECTED,
    
    /**
     * Chunk is unloaded or inaccessible
     */
    CHUNK_UNLOADED,
    
    /**
     * Transfer type not supported at this position
     */
    NOT_SUPPORTED,
    
    /**
     * Generic error
     */
    GENERIC_ERROR
}
