/*
 * Moves FE between block energy handlers, using a plain Integer amount as the payload. The
 * simulate methods try an extract or insert inside a transaction that is closed without commit, so
 * nothing changes and the result records how much could move. commitTransfer repeats the extract
 * and insert in one committed transaction. extractOnly and insertOnly split that into two halves,
 * each committed on its own, around an Integer payload. Each transfer method looks the capability
 * up again and returns zero when a context is unloaded or has no handler.
 */
package dev.bridelor.mods.tubes.transfer.types;

import dev.bridelor.mods.tubes.api.client.ITransferPayloadRenderer;
import dev.bridelor.mods.tubes.api.transfer.FailureReason;
import dev.bridelor.mods.tubes.api.transfer.TransferContext;
import dev.bridelor.mods.tubes.api.transfer.TransferSimulationResult;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeGuiInfo;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.api.transfer.UpgradeCapabilities;
import dev.bridelor.mods.tubes.api.transfer.types.BaseCapabilityTransferType;
import dev.bridelor.mods.tubes.client.render.payload.EnergyPayloadRenderer;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.upgrade.UpgradeDefaults;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Energy transfer type for FE (Forge Energy).
 * Payload is stored as an Integer representing the energy amount.
 */
public class EnergyTransferType extends BaseCapabilityTransferType<Integer, EnergyHandler> {
    private static final Logger LOGGER = LoggerFactory.getLogger(EnergyTransferType.class);

    public static final Identifier ID = Identifier.fromNamespaceAndPath("tubes", "energy");
    /**
     * Single shared instance behind the private constructor; register() adds it to
     * TransferTypeRegistry.
     */
    public static final EnergyTransferType INSTANCE = new EnergyTransferType();

    private EnergyTransferType() {}

    @Override public Identifier getRegistryName() { return ID; }

    @Override public int getDefaultRate() { return TubesConfig.getEnergyDefaultRate(); }

    @Override
    public String formatAmount(int amount) {
        // Uses the largest unit that divides evenly, so 2000000 gives "2M FE", 2500000 gives
        // "2500k FE" and 1500 stays "1500 FE"; values under 1000, including 0, never get a suffix.
        if (amount >= 1000000 && amount % 1000000 == 0) return (amount / 1000000) + "M FE";
        if (amount >= 1000 && amount % 1000 == 0) return (amount / 1000) + "k FE";
        return amount + " FE";
    }

    @Override
    public UpgradeCapabilities getUpgradeCapabilities() {
        // Speed and stack limits come from config, and the last two limits are fixed at zero for
        // energy.
        return UpgradeDefaults.buildCapabilities(
                TubesConfig.getEnergyMaxSpeedUpgrades(), TubesConfig.getEnergyMaxStackUpgrades(), 0, 0);
    }

    // ========================================================================
    // Core transfer logic
    // ========================================================================

    @Override
    protected EnergyHandler getCapability(TransferContext context) {
        // Hook for the base class; the commit and extract/insert methods below fetch the same
        // capability from the context directly instead.
        return context.getCapability(Capabilities.Energy.BLOCK);
    }

    @Override
    public TransferSimulationResult<Integer> simulateExtract(TransferContext context, long maxAmount) {
        EnergyHandler handler = getHandlerOrFail(context, "Energy simulation");
        if (handler == null) return TransferSimulationResult.failure(FailureReason.NOT_SUPPORTED);

        // Handlers take int amounts, so a long request is clamped, e.g. 5000000000 becomes
        // 2147483647.
        int amountToExtract = (int) Math.min(maxAmount, Integer.MAX_VALUE);

        // The transaction is never committed, so closing it rolls back the extraction and the
        // source keeps its energy.
        try (Transaction tx = Transaction.open(null)) {
            int extracted = handler.extract(amountToExtract, tx);
            if (extracted <= 0) {
                TubesLogger.debug(LOGGER, "Energy simulation failed: {} at {}", FailureReason.SOURCE_EMPTY, context.pos());
                return TransferSimulationResult.failure(FailureReason.SOURCE_EMPTY);
            }
            // Resource and amount are both what could be extracted, which may be below the
            // request.
            return TransferSimulationResult.success(extracted, extracted);
        }
    }

    @Override
    public TransferSimulationResult<Integer> simulateInsert(TransferContext context, Integer resource) {
        EnergyHandler handler = getHandlerOrFail(context, "Energy insert");
        if (handler == null) return TransferSimulationResult.failure(FailureReason.NOT_SUPPORTED);

        try (Transaction tx = Transaction.open(null)) {
            int received = handler.insert(resource, tx);
            if (received <= 0) {
                TubesLogger.debug(LOGGER, "Energy simulation failed: {} at {}", FailureReason.DESTINATION_FULL, context.pos());
                return TransferSimulationResult.failure(FailureReason.DESTINATION_FULL);
            }
            // The resource is the amount offered and the result amount is what was accepted:
            // offering 1000 to a handler with room for 300 gives resource 1000, amount 300.
            return TransferSimulationResult.success(resource, received);
        }
    }

    @Override
    public long commitTransfer(TransferContext source, TransferContext target, TransferSimulationResult<Integer> simulation) {
        if (simulation.resource().isEmpty()) {
            return 0;
        }

        // Only the simulated amount drives the move; the payload Integer is not read again.
        int amountToTransfer = (int) simulation.amount();
        if (!source.isLoaded() || !target.isLoaded()) {
            return 0;
        }

        EnergyHandler sourceHandler = source.getCapability(Capabilities.Energy.BLOCK);
        EnergyHandler targetHandler = target.getCapability(Capabilities.Energy.BLOCK);
        if (sourceHandler == null || targetHandler == null) {
            return 0;
        }

        // Extract, insert and any give-back share one transaction, so they commit together.
        try (Transaction tx = Transaction.open(null)) {
            int extracted = sourceHandler.extract(amountToTransfer, tx);
            if (extracted <= 0) {
                return 0;
            }
            if (extracted < amountToTransfer) {
                TubesLogger.debug(LOGGER, "Partial extraction: requested {}, got {} from {}", amountToTransfer, extracted, source.pos());
            }

            int filled = targetHandler.insert(extracted, tx);
            if (filled < extracted) {
                TubesLogger.debug(LOGGER, "Partial insertion: extracted {}, inserted {} at {}", extracted, filled, target.pos());
                // Energy the target refused is put back into the source: extracting 500 and
                // filling 320 reinserts 180; whatever the source will not take back is logged as
                // lost, and the transaction still commits.
                int remaining = extracted - filled;
                int returned = sourceHandler.insert(remaining, tx);
                if (returned != remaining) {
                    LOGGER.error("CRITICAL: Could not return {} FE of {} to source - energy voided!", remaining - returned, extracted);
                }
            }

            tx.commit();
            // Reports what reached the target, not what was extracted.
            return filled;
        }
    }

    @Override
    public Integer extractOnly(TransferContext source, TransferSimulationResult<Integer> simulation) {
        // Every failure path returns 0 rather than null, and isEmpty treats 0 as an empty payload.
        if (simulation.resource().isEmpty()) {
            return 0;
        }
        if (!source.isLoaded()) {
            return 0;
        }

        EnergyHandler sourceHandler = source.getCapability(Capabilities.Energy.BLOCK);
        if (sourceHandler == null) {
            return 0;
        }

        int amountToTransfer = (int) simulation.amount();
        try (Transaction tx = Transaction.open(null)) {
            int extracted = sourceHandler.extract(amountToTransfer, tx);
            if (extracted <= 0) {
                return 0;
            }
            // Committed at once, so the energy has left the source and is held only by the
            // returned Integer; nothing here puts it back.
            tx.commit();
            return extracted;
        }
    }

    @Override
    public long insertOnly(TransferContext target, Integer resource) {
        // Null, zero and negative payloads are rejected, the same test isEmpty uses.
        if (resource == null || resource <= 0) {
            return 0;
        }
        if (!target.isLoaded()) {
            return 0;
        }

        EnergyHandler targetHandler = target.getCapability(Capabilities.Energy.BLOCK);
        if (targetHandler == null) {
            return 0;
        }

        try (Transaction tx = Transaction.open(null)) {
            int inserted = targetHandler.insert(resource, tx);
            // Committed even when the target accepts less than offered; the caller gets the
            // inserted count and must handle the rest.
            tx.commit();
            return inserted;
        }
    }

    @Override public boolean isEmpty(Integer resource) { return resource == null || resource <= 0; }

    @Override public int getModuleColor() { return 0xAAFF0000; }

    @Override
    @Nullable
    public ITransferPayloadRenderer<Integer> getPayloadRenderer() {
        return EnergyPayloadRenderer.INSTANCE;
    }

    @Override
    public TransferTypeGuiInfo getGuiInfo() {
        return new TransferTypeGuiInfo(ID, "tubes.transfertype.tubes.energy.name",
                Identifier.fromNamespaceAndPath("minecraft", "redstone_block"));
    }

    @Override
    public CompoundTag serializePayload(Integer resource, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        // A null payload is written as amount 0.
        tag.putInt("amount", resource != null ? resource : 0);
        return tag;
    }

    @Override
    @Nullable
    public Integer deserializePayload(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag with no int "amount" entry reads back as 0, never null.
        return tag.getInt("amount").orElse(0);
    }

    public static void register() {
        TransferTypeRegistry.register(INSTANCE);
    }

    /**
     * Delegates to the base helper with this class's logger and an action label; the simulate
     * methods turn a null result into NOT_SUPPORTED.
     */
    private EnergyHandler getHandlerOrFail(TransferContext context, String action) {
        return getCapabilityOrNull(context, LOGGER, action);
    }
}
