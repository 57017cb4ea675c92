package dev.bridelor.mods.tubes.api.transfer;

import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/**
 * Global registry for all transfer types in Tubes.
 * 
 * <p>All registrations must occur during the mod initialization phase before {@link #freeze()} is called.
 * After freezing, no further types can be registered.
 */
public class TransferTypeRegistry {
    
    /**
     * Iteration order is unspecified, so getAll() and the support caches have no defined order.
     */
    private static final Map<Identifier, TransferType<?>> REGISTRY = new ConcurrentHashMap<>();
    /**
     * Nothing resets this flag, so once frozen the registry stays frozen.
     */
    private static boolean frozen = false;
    
    /**
     * Cache of supported transfer types at each endpoint position, for any side.
     * Maps dimension-based position key to set of supported type IDs.
     * Cleared via {@link #invalidateEndpoint(ServerLevel, BlockPos)}.
     * Key format: "dimension@@position"
     */
    private static final Map<String, Set<Identifier>> CAPABILITY_CACHE_ANY = new ConcurrentHashMap<>();
    
    /**
     * Cache of supported transfer types at each endpoint position for a specific side.
     * Maps dimension-based position key + side to set of supported type IDs.
     * Cleared via {@link #invalidateEndpoint(ServerLevel, BlockPos)}.
     * Key format: "dimension@@position@@side"
     */
    private static final Map<String, Set<Identifier>> CAPABILITY_CACHE_SIDE = new ConcurrentHashMap<>();

    /**
     * Per-thread set of block positions currently being capability-probed.
     * Prevents stack overflow when tubes recursively probe chained tubes (tube A → tube B → tube A...).
     * When a probe is already in progress for a position, the recursive call returns false immediately.
     */
    private static final ThreadLocal<Set<Long>> PROBING_POSITIONS = ThreadLocal.withInitial(HashSet::new);

    /**
     * Runs {@code probe} with a cycle guard for {@code pos}.
     * Returns {@code false} immediately if this position is already being probed on this thread
     * (breaks cycles when tubes reference each other in a chain).
     */
    private static boolean withProbeGuard(BlockPos pos, Supplier<Boolean> probe) {
        // The guard key is the packed coordinates only. Equal coordinates in two levels share one
        // entry on the same thread.
        long posKey = pos.asLong();
        Set<Long> probing = PROBING_POSITIONS.get();
        // add() returns false when pos is already on this thread's stack, meaning a re-entrant
        // probe. That probe reports false.
        if (!probing.add(posKey)) return false;
        try {
            return probe.get();
        } catch (Exception ignored) {
            // A probe that throws counts as "not supported".
            return false;
        } finally {
            // Always removed, so a later probe of the same position is not blocked. Entries for
            // outer, still-running probes stay.
            probing.remove(posKey);
        }
    }
    
    /**
     * Register a new transfer type.
     * 
     * @throws IllegalStateException if registry is already frozen
     * @throws IllegalArgumentException if a type with the same registry name already exists
     */
    public static void register(TransferType<?> type) {
        if (frozen) {
            throw new IllegalStateException("Registry is frozen");
        }
        // Duplicate names are rejected instead of silently replacing the earlier type.
        if (REGISTRY.containsKey(type.getRegistryName())) {
            throw new IllegalArgumentException("Duplicate registration for " + type.getRegistryName());
        }
        REGISTRY.put(type.getRegistryName(), type);
    }
    
    /**
     * Freeze the registry, preventing additional registrations.
     */
    public static void freeze() {
        frozen = true;
    }
    
    /**
     * Get a transfer type by its registry name.
     * 
     * @param id The registry name of the transfer type
     * @return Optional containing the transfer type, or empty if not found
     */
    public static Optional<TransferType<?>> get(Identifier id) {
        return Optional.ofNullable(REGISTRY.get(id));
    }
    
    /**
     * Get all registered transfer types.
     * 
     * @return Immutable copy of all registered transfer types
     */
    public static Map<Identifier, TransferType<?>> getAll() {
        // Returns a snapshot; later registrations do not show up in it.
        return Map.copyOf(REGISTRY);
    }
    
    /**
     * Creates a dimension-based cache key for the given position.
     * 
     * @param level The level
     * @param pos The position
     * @return Cache key in format "dimension@@position"
     */
    private static String keyFor(ServerLevel level, BlockPos pos) {
        // Example: "minecraft:overworld@@" followed by pos.asLong(). The dimension is part of the
        // key, so levels do not share entries.
        return level.dimension().identifier() + "@@" + pos.asLong();
    }

    private static String sideKeyFor(ServerLevel level, BlockPos pos, Direction side) {
        // The side is appended as its 3D data value, from 0 (DOWN) to 5 (EAST).
        return keyFor(level, pos) + "@@" + side.get3DDataValue();
    }
    
    /**
     * Get all transfer type IDs supported at this position on any side.
     * Returns empty set if no type supports this position on any side.
     * Results are cached.
     * 
     * @param level The level
     * @param pos The position to check
     * @return Set of supported type IDs (cached), possibly empty
     */
    public static Set<Identifier> getSupportedTypeIds(ServerLevel level, BlockPos pos) {
        String key = keyFor(level, pos);
        // The computed set is cached even when empty, and also when a cycle-guarded probe returned
        // false. It stays until this position is invalidated. It is computed outside the map, since
        // a probe may ask this registry about another position while it runs.
        Set<Identifier> cached = CAPABILITY_CACHE_ANY.get(key);
        if (cached == null) {
            cached = REGISTRY.values().stream()
                .filter(t -> supportsAnySide(level, pos, t))
                .map(TransferType::getRegistryName)
                .collect(Collectors.toSet());
            CAPABILITY_CACHE_ANY.put(key, cached);
        }
        return cached;
    }
    
    /**
     * Check if a specific transfer type is supported at the given position for any side.
     * Results are cached.
     * 
     * @param level The level
     * @param pos The position to check
     * @param typeId The transfer type ID to check
     * @return true if the type is supported at this position
     */
    public static boolean supportsTypeAt(ServerLevel level, BlockPos pos, Identifier typeId) {
        return getSupportedTypeIds(level, pos).contains(typeId);
    }
    
    /**
     * Check if a position supports any transfer type for any side.
     * Results are cached.
     * 
     * @param level The level
     * @param pos The position to check
     * @return true if at least one transfer type is supported
     */
    public static boolean hasSupportAt(ServerLevel level, BlockPos pos) {
        return !getSupportedTypeIds(level, pos).isEmpty();
    }

    /**
     * Check whether a position supports any transfer type on one specific side.
     * Results are cached per side/position.
     */
    public static boolean hasSupportAtSide(ServerLevel level, BlockPos pos, Direction side) {
        String sideKey = sideKeyFor(level, pos, side);
        // This per-side cache is filled separately from the any-side cache. Neither one fills the
        // other. As above, the set is computed outside the map.
        Set<Identifier> cached = CAPABILITY_CACHE_SIDE.get(sideKey);
        if (cached == null) {
            cached = REGISTRY.values().stream()
                .filter(t -> supportsSide(level, pos, side, t))
                .map(TransferType::getRegistryName)
                .collect(Collectors.toSet());
            CAPABILITY_CACHE_SIDE.put(sideKey, cached);
        }
        return !cached.isEmpty();
    }
    
    /**
     * Invalidate cached capability data for an endpoint position, for all sides.
     * 
     * @param level The level
     * @param pos The position to invalidate
     */
    public static void invalidateEndpoint(ServerLevel level, BlockPos pos) {
        String key = keyFor(level, pos);
        CAPABILITY_CACHE_ANY.remove(key);
        // The trailing "@@" keeps one position from matching another. "…@@12" is a prefix of
        // "…@@123@@0", but "…@@12@@" is not.
        CAPABILITY_CACHE_SIDE.keySet().removeIf(k -> k.startsWith(key + "@@"));
    }
    
    /**
     * Invalidate all cached capability data.
     */
    public static void invalidateAll() {
        CAPABILITY_CACHE_ANY.clear();
        CAPABILITY_CACHE_SIDE.clear();
    }

    /**
     * Alias for {@link #invalidateAll()}. Clears all cached capability data.
     */
    public static void clearAllCaches() {
        // Behaves exactly like invalidateAll().
        invalidateAll();
    }
    
    /**
     * Check if any direction at the given position supports the specified transfer type.
     * 
     * @param level The level
     * @param pos The position to check
     * @param type The transfer type to check for
     * @return true if at least one direction supports this type
     */
    private static boolean supportsAnySide(ServerLevel level, BlockPos pos, TransferType<?> type) {
        return withProbeGuard(pos, () -> {
            for (Direction d : Direction.values()) {
                // For each direction d, the context treats pos.relative(d) as the tube, so all six
                // neighbours are tried. The first match returns true.
                TransferContext ctx = TransferContext.of(level, pos, d);
                if (type.canExtract(ctx) || type.canInsert(ctx)) return true;
            }
            return false;
        });
    }

    /**
     * Same probe as supportsAnySide, but for one direction only, under the same cycle guard.
     */
    private static boolean supportsSide(ServerLevel level, BlockPos pos, Direction side, TransferType<?> type) {
        return withProbeGuard(pos, () -> {
            TransferContext ctx = TransferContext.of(level, pos, side);
            return type.canExtract(ctx) || type.canInsert(ctx);
        });
    }
}
