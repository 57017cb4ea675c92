package dev.bridelor.mods.tubes.network;

import dev.bridelor.mods.tubes.Tubes;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.gui.FilterMenu;
import dev.bridelor.mods.tubes.gui.TubeMenu;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Packet validation helpers with throttled warning logging.
 */
public class PacketValidator
{
    /**
     * For each key, at most one warning is logged every 5 seconds. Warnings inside that window are
     * dropped, not counted.
     */
    private static final long LOG_SUPPRESS_INTERVAL_MS = 5_000L;
    /**
     * Keys are fixed category strings, not per-player values, so this map holds at most one entry
     * for each key used in this class.
     */
    private static final Map<String, Long> LAST_LOG_MS = new ConcurrentHashMap<>();

    /**
     * Result of packet validation containing either the valid object or an error message.
     */
    public static class ValidationResult<T>
    {
        private final T value;
        private final String errorMessage;

        private ValidationResult(T value, String errorMessage)
        {
            this.value = value;
            this.errorMessage = errorMessage;
        }

        public static <T> ValidationResult<T> success(T value)
        {
            return new ValidationResult<>(value, null);
        }

        public static <T> ValidationResult<T> error(String message)
        {
            return new ValidationResult<>(null, message);
        }

        public boolean isValid()
        {
            return this.errorMessage == null;
        }

        public Optional<T> getValue()
        {
            return Optional.ofNullable(this.value);
        }

        public String getErrorMessage()
        {
            // This is fallback text for a result that has no message.
            return this.errorMessage != null ? this.errorMessage : "Unknown error";
        }
    }

    /**
     * Validates that a player has FilterMenu open and the position matches.
     *
     * @param player      The server player
     * @param expectedPos The expected block position from the packet
     * @return ValidationResult containing FilterMenu or error message
     */
    public static ValidationResult<FilterMenu> validateFilterMenuOpen(ServerPlayer player, BlockPos expectedPos)
    {
        // The open menu must be a FilterMenu and must also belong to the packet's position.
        // Otherwise a packet could act on a different tube from the one whose menu is open.
        if (player.containerMenu instanceof FilterMenu menu)
        {
            if (!menu.getBlockEntity().getBlockPos().equals(expectedPos))
            {
                String message = String.format("Player %s tried to apply filter to wrong tube (menu: %s, packet: %s)",
                    player.getName().getString(),
                    menu.getBlockEntity().getBlockPos(),
                    expectedPos);
                logWarnThrottled("packet.filter.wrong_pos", message);
                return ValidationResult.error(message);
            }
            return ValidationResult.success(menu);
        }
        String message = String.format("Player %s tried to apply filter without FilterMenu open", player.getName().getString());
        logWarnThrottled("packet.filter.menu_missing", message);
        return ValidationResult.error(message);
    }

    /**
     * Validates that a tube block entity exists and chunk is loaded.
     *
     * @param level The server level
     * @param pos   The block position
     * @return ValidationResult containing TubeBlockEntity or error message
     */
    public static ValidationResult<TubeBlockEntity> validateTubeEntity(ServerLevel level, BlockPos pos)
    {
        // Unloaded chunks are checked before the block entity lookup, so they are reported
        // separately from a missing tube.
        if (!level.isLoaded(pos))
        {
            String message = String.format("Chunk not loaded at %s", pos);
            logWarnThrottled("packet.tube.chunk_unloaded", message);
            return ValidationResult.error(message);
        }

        BlockEntity be = level.getBlockEntity(pos);
        if (be instanceof TubeBlockEntity tubeEntity)
        {
            return ValidationResult.success(tubeEntity);
        }

        String message = String.format("TubeBlockEntity not found at %s", pos);
        logWarnThrottled("packet.tube.missing", message);
        return ValidationResult.error(message);
    }

    /**
     * Validates player is within interaction distance.
     *
     * @param player      The server player
     * @param pos         The block position
     * @param maxDistance Maximum allowed distance in blocks
     * @return ValidationResult containing player or error message
     */
    public static ValidationResult<ServerPlayer> validatePlayerInteraction(ServerPlayer player, BlockPos pos, double maxDistance)
    {
        // Distance is measured to the block centre and compared squared, to avoid a square root.
        // For example, maxDistance 8 allows a squared distance of up to 64. The square root is
        // taken only for the message.
        double distance = player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
        if (distance > maxDistance * maxDistance)
        {
            String message = String.format("Player %s too far from tube at %s (distance: %.2f, max: %.2f)",
                player.getName().getString(),
                pos,
                Math.sqrt(distance),
                maxDistance);
            logWarnThrottled("packet.player.too_far", message);
            return ValidationResult.error(message);
        }
        return ValidationResult.success(player);
    }

    /**
     * Validates a TubeSideConfig exists for the specified side.
     *
     * @param tubeEntity The tube block entity
     * @param side       The side to validate
     * @return ValidationResult containing TubeSideConfig or error message
     */
    public static ValidationResult<TubeSideConfig> validateSideConfig(TubeBlockEntity tubeEntity, Direction side)
    {
        TubeSideConfig sideConfig = tubeEntity.getSideConfig(side);
        if (sideConfig == null)
        {
            String message = String.format("SideConfig not found for side %s at %s", side, tubeEntity.getBlockPos());
            logWarnThrottled("packet.side_config.missing", message);
            return ValidationResult.error(message);
        }
        return ValidationResult.success(sideConfig);
    }

    /**
     * Validates a TubeTypeConfig exists for the specified transfer type.
     *
     * @param sideConfig     The side config
     * @param transferTypeId The transfer type identifier
     * @param pos            The block position (for logging)
     * @return ValidationResult containing TubeTypeConfig or error message
     */
    public static ValidationResult<TubeTypeConfig> validateTypeConfig(TubeSideConfig sideConfig, Identifier transferTypeId, BlockPos pos)
    {
        // A null id is rejected before the lookup and logged under its own key.
        if (transferTypeId == null)
        {
            String message = String.format("Null transferTypeId provided at %s", pos);
            logWarnThrottled("packet.type_id.null", message);
            return ValidationResult.error(message);
        }

        TubeTypeConfig typeConfig = sideConfig.getTypeConfig(transferTypeId);
        if (typeConfig == null)
        {
            String message = String.format("TypeConfig not found for type id %s at %s", transferTypeId, pos);
            logWarnThrottled("packet.type_config.missing", message);
            return ValidationResult.error(message);
        }
        return ValidationResult.success(typeConfig);
    }

    /**
     * Validates that a player has TubeMenu open and the position matches.
     *
     * @param player      The server player
     * @param expectedPos The expected block position from the packet
     * @return ValidationResult containing TubeMenu or error message
     */
    public static ValidationResult<TubeMenu> validateTubeMenuOpen(ServerPlayer player, BlockPos expectedPos)
    {
        // This uses the same rule as validateFilterMenuOpen: both the menu type and its position
        // must match the packet.
        if (player.containerMenu instanceof TubeMenu menu)
        {
            if (!menu.getBlockEntity().getBlockPos().equals(expectedPos))
            {
                String message = String.format("Player %s sent TubeUpdatePacket for wrong position (menu: %s, packet: %s)",
                    player.getName().getString(),
                    menu.getBlockEntity().getBlockPos(),
                    expectedPos);
                logWarnThrottled("packet.tube.menu_wrong_pos", message);
                return ValidationResult.error(message);
            }
            return ValidationResult.success(menu);
        }
        String message = String.format("Player %s sent TubeUpdatePacket without TubeMenu open", player.getName().getString());
        logWarnThrottled("packet.tube.menu_missing", message);
        return ValidationResult.error(message);
    }

    private static void logWarnThrottled(String key, String message)
    {
        long now = System.currentTimeMillis();
        Long last = LAST_LOG_MS.get(key);
        // The first warning for a key is always logged. Later ones are logged only once the
        // interval has passed since the last logged one.
        if (last == null || (now - last) >= LOG_SUPPRESS_INTERVAL_MS)
        {
            LAST_LOG_MS.put(key, now);
            Tubes.LOGGER.warn(message);
        }
    }
}
