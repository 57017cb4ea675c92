/*
 * Moves fluids between block fluid handlers, carrying a FluidStack payload that holds both the
 * fluid and the amount. The simulate methods run an extract or insert in a transaction that is
 * closed without commit, and apply the tube's fluid filter from getTubeConfig when there is one.
 * commitTransfer replays the simulated stack: it extracts only that same fluid, inserts it in one
 * committed transaction and gives back what the target refuses. extractOnly and insertOnly do the
 * two halves separately, each committing at once. Every transfer method returns zero or
 * FluidStack.EMPTY when a context is unloaded or has no handler.
 */
package dev.bridelor.mods.tubes.transfer.types;

import dev.bridelor.mods.tubes.api.client.ITransferPayloadRenderer;
import dev.bridelor.mods.tubes.api.transfer.FailureReason;
import dev.bridelor.mods.tubes.api.transfer.TransferContext;
import dev.bridelor.mods.tubes.api.transfer.TransferSimulationResult;
import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeGuiInfo;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.api.transfer.UpgradeCapabilities;
import dev.bridelor.mods.tubes.api.transfer.types.BaseCapabilityTransferType;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.client.render.payload.FluidPayloadRenderer;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.upgrade.UpgradeDefaults;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.resource.ResourceStack;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fluid transfer type for Tubes.
 * Uses ResourceHandler with FluidResource for transfers.
 * Payload is stored as FluidStack.
 */
public class FluidTransferType extends BaseCapabilityTransferType<FluidStack, ResourceHandler<FluidResource>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(FluidTransferType.class);

    public static final Identifier ID = Identifier.fromNamespaceAndPath("tubes", "fluid");
    /**
     * Single shared instance behind the private constructor; register() adds it to
     * TransferTypeRegistry.
     */
    public static final FluidTransferType INSTANCE = new FluidTransferType();

    private FluidTransferType() {}

    @Override public Identifier getRegistryName() { return ID; }

    @Override public int getDefaultRate() { return TubesConfig.getFluidDefaultRate(); }

    @Override
    public String formatAmount(int amount) {
        // Whole buckets only: 3000 gives "3 B", while 1500 stays "1500 mB".
        if (amount >= 1000 && amount % 1000 == 0) return (amount / 1000) + " B";
        return amount + " mB";
    }

    @Override
    public UpgradeCapabilities getUpgradeCapabilities() {
        // The highest physical FILTER tier is used for both of the last two limits; speed and
        // stack limits come from config.
        int filterMax = UpgradeDefaults.getPhysicalMaxTier(UpgradeType.FILTER);
        return UpgradeDefaults.buildCapabilities(
                TubesConfig.getFluidMaxSpeedUpgrades(), TubesConfig.getFluidMaxStackUpgrades(), filterMax, filterMax);
    }

    /**
     * Marks this type's filtering as fluid-based, which matches the testFluidFilter checks below.
     */
    @Override public TransferType.FilterKind getFilterKind() { return TransferType.FilterKind.FLUID; }

    // ========================================================================
    // Core transfer logic
    // ========================================================================

    /**
     * Gets the fluid capability handler from the context.
     */
    @Override
    protected ResourceHandler<FluidResource> getCapability(TransferContext context) {
        return context.getCapability(Capabilities.Fluid.BLOCK);
    }

    /**
     * Simulates extraction without actually performing it.
     */
    @Override
    public TransferSimulationResult<FluidStack> simulateExtract(TransferContext context, long maxAmount) {
        ResourceHandler<FluidResource> handler = getHandlerOrFail(context, "Fluid simulation");
        if (handler == null) return TransferSimulationResult.failure(FailureReason.NOT_SUPPORTED);

        // A null config means no filter applies and every fluid passes.
        TubeTypeConfig config = getTubeConfig(context);
        // Handlers take int amounts, so a long request is clamped to Integer.MAX_VALUE.
        int amount = (int) Math.min(maxAmount, Integer.MAX_VALUE);

        // Use a transaction to simulate without committing
        try (Transaction tx = Transaction.open(null)) {
            // This takes the first fluid the filter allows, up to the amount, so a rejected
            // fluid is skipped when the handler holds another one that is allowed.
            ResourceStack<FluidResource> extracted = ResourceHandlerUtil.extractFirst(
                    handler, r -> config == null || config.testFluidFilter(r.toStack(1)), amount, tx);

            // Null and empty results are both treated as SOURCE_EMPTY.
            if (extracted == null || extracted.isEmpty()) {
                TubesLogger.debug(LOGGER, "Fluid simulation failed: {} at {}", FailureReason.SOURCE_EMPTY, context.pos());
                return TransferSimulationResult.failure(FailureReason.SOURCE_EMPTY);
            }

            // The extracted resource and amount are rebuilt into the payload stack. The filter is
            // then checked again on this full-size stack, not on the one-unit probe used while
            // choosing the fluid.
            FluidStack drained = extracted.resource().toStack(extracted.amount());
            if (config != null && !config.testFluidFilter(drained)) {
                TubesLogger.debug(LOGGER, "Fluid simulation failed: {} at {} (filtered)", FailureReason.FILTER_REJECTED, context.pos());
                return TransferSimulationResult.failure(FailureReason.FILTER_REJECTED);
            }

            // Succeeds with the drained stack, whose amount is at most the clamped request.
            return TransferSimulationResult.success(drained, drained.getAmount());
        }
        // Transaction auto-closes without committing
    }

    /**
     * Simulates insertion without actually performing it.
     */
    @Override
    public TransferSimulationResult<FluidStack> simulateInsert(TransferContext context, FluidStack resource) {
        ResourceHandler<FluidResource> handler = getHandlerOrFail(context, "Fluid insert");
        if (handler == null) return TransferSimulationResult.failure(FailureReason.NOT_SUPPORTED);

        TubeTypeConfig config = getTubeConfig(context);
        // The filter runs before the handler is tried, so a rejected fluid reports FILTER_REJECTED
        // even when the target is also full.
        if (config != null && !config.testFluidFilter(resource)) {
            TubesLogger.debug(LOGGER, "Fluid simulation failed: {} at {}", FailureReason.FILTER_REJECTED, context.pos());
            return TransferSimulationResult.failure(FailureReason.FILTER_REJECTED);
        }

        // Use a transaction to simulate without committing
        try (Transaction tx = Transaction.open(null)) {
            int filled = handler.insert(FluidResource.of(resource), resource.getAmount(), tx);

            if (filled <= 0) {
                TubesLogger.debug(LOGGER, "Fluid simulation failed: {} at {}", FailureReason.DESTINATION_FULL, context.pos());
                return TransferSimulationResult.failure(FailureReason.DESTINATION_FULL);
            }

            // The offered stack is returned as the resource, and the amount is what fits: offering
            // 1000 mB to a handler with 250 mB of room gives resource 1000 mB, amount 250.
            return TransferSimulationResult.success(resource, filled);
        }
        // Transaction auto-closes without committing
    }

    @Override
    public long commitTransfer(TransferContext source, TransferContext target, TransferSimulationResult<FluidStack> simulation) {
        if (simulation.resource().isEmpty()) {
            return 0;
        }

        // Works on a copy so the simulation's stack is not altered. Its amount is forced to the
        // simulated amount, which after an insert simulation can be smaller than the stack's own
        // amount.
        FluidStack simulated = simulation.resource()
                .orElseThrow(() -> new IllegalStateException("Simulation success but no resource"))
                .copy();
        int amountToTransfer = (int) simulation.amount();
        simulated.setAmount(amountToTransfer);

        if (!source.isLoaded() || !target.isLoaded()) {
            return 0;
        }

        ResourceHandler<FluidResource> sourceHandler = source.getCapability(Capabilities.Fluid.BLOCK);
        ResourceHandler<FluidResource> targetHandler = target.getCapability(Capabilities.Fluid.BLOCK);
        if (sourceHandler == null || targetHandler == null) {
            return 0;
        }

        try (Transaction tx = Transaction.open(null)) {
            // Extraction is limited to the simulated fluid, so if the source now holds nothing of
            // that fluid, nothing is extracted and 0 is returned.
            FluidResource wanted = FluidResource.of(simulated);
            int extracted = sourceHandler.extract(wanted, amountToTransfer, tx);
            if (extracted <= 0) {
                return 0;
            }

            FluidStack drained = simulated.copy();
            drained.setAmount(extracted);

            int filled = targetHandler.insert(FluidResource.of(drained), drained.getAmount(), tx);
            // Refused fluid goes back to the source in the same transaction: draining 1000 mB and
            // filling 600 mB puts 400 mB back. Any part the source refuses is logged as voided,
            // and the transaction still commits.
            if (filled < drained.getAmount()) {
                FluidStack remainder = drained.copy();
                remainder.setAmount(drained.getAmount() - filled);
                int returned = sourceHandler.insert(FluidResource.of(remainder), remainder.getAmount(), tx);
                if (returned != remainder.getAmount()) {
                    LOGGER.error("CRITICAL: Could not return {} mB to source - fluids voided!", remainder.getAmount() - returned);
                }
            }

            tx.commit();
            // Reports the amount inserted into the target, not the amount drained.
            return filled;
        }
    }

    @Override
    public FluidStack extractOnly(TransferContext source, TransferSimulationResult<FluidStack> simulation) {
        if (simulation.resource().isEmpty()) {
            return FluidStack.EMPTY;
        }
        if (!source.isLoaded()) {
            return FluidStack.EMPTY;
        }

        ResourceHandler<FluidResource> sourceHandler = source.getCapability(Capabilities.Fluid.BLOCK);
        if (sourceHandler == null) {
            return FluidStack.EMPTY;
        }

        // orElseThrow cannot fire here because the empty case returned above; the copy leaves the
        // simulation's stack intact.
        FluidStack simulated = simulation.resource()
                .orElseThrow(() -> new IllegalStateException("Simulation success but no resource"))
                .copy();
        int amountToTransfer = (int) simulation.amount();
        try (Transaction tx = Transaction.open(null)) {
            FluidResource wanted = FluidResource.of(simulated);
            int extracted = sourceHandler.extract(wanted, amountToTransfer, tx);
            if (extracted <= 0) {
                return FluidStack.EMPTY;
            }
            // Committed before the payload is built, so the fluid has left the source and is
            // carried only by the returned stack, sized to what was actually extracted.
            tx.commit();

            FluidStack drained = simulated.copy();
            drained.setAmount(extracted);
            return drained;
        }
    }

    @Override
    public long insertOnly(TransferContext target, FluidStack resource) {
        // An empty payload inserts nothing; otherwise both the fluid and the amount come from the
        // stack.
        if (resource.isEmpty()) {
            return 0;
        }
        if (!target.isLoaded()) {
            return 0;
        }

        ResourceHandler<FluidResource> targetHandler = target.getCapability(Capabilities.Fluid.BLOCK);
        if (targetHandler == null) {
            return 0;
        }

        try (Transaction tx = Transaction.open(null)) {
            int inserted = targetHandler.insert(FluidResource.of(resource), resource.getAmount(), tx);
            // Committed even when the target accepts less than offered; the caller gets the
            // inserted count and must deal with the remainder.
            tx.commit();
            return inserted;
        }
    }

    @Override public boolean isEmpty(FluidStack resource) { return resource == null || resource.isEmpty(); }

    @Override public int getModuleColor() { return 0xAA0000FF; }

    @Override
    @Nullable
    public ITransferPayloadRenderer<FluidStack> getPayloadRenderer() {
        return FluidPayloadRenderer.INSTANCE;
    }

    @Override
    public TransferTypeGuiInfo getGuiInfo() {
        return new TransferTypeGuiInfo(ID, "tubes.transfertype.tubes.fluid.name",
                Identifier.fromNamespaceAndPath("minecraft", "water_bucket"));
    }

    @Override
    public CompoundTag serializePayload(FluidStack resource, HolderLookup.Provider registries) {
        // OPTIONAL_CODEC also encodes empty stacks; if encoding fails, an empty tag is written
        // instead.
        return (CompoundTag) FluidStack.OPTIONAL_CODEC.encodeStart(NbtOps.INSTANCE, resource)
                .result()
                .orElse(new CompoundTag());
    }

    @Override
    public FluidStack deserializePayload(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag that does not parse yields FluidStack.EMPTY rather than null.
        return FluidStack.OPTIONAL_CODEC.parse(NbtOps.INSTANCE, tag)
                .result()
                .orElse(FluidStack.EMPTY);
    }

    public static void register() {
        TransferTypeRegistry.register(INSTANCE);
    }

    /**
     * Delegates to the base helper with this class's logger and an action label; a null result
     * means no fluid handler, which the simulate methods report as NOT_SUPPORTED.
     */
    private ResourceHandler<FluidResource> getHandlerOrFail(TransferContext context, String action) {
        return getCapabilityOrNull(context, LOGGER, action);
    }
}
