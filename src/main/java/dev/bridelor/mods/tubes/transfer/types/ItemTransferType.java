/*
 * Moves items between tube endpoints through the NeoForge block item capability, with a separate
 * path for vanilla crafters on the server. The simulate methods try extracts and inserts inside
 * transactions that are closed without commit, and commitTransfer, extractOnly and insertOnly then
 * do the real moves. A crafter is never a source. As a destination it is filled by the item
 * template on the tube side that feeds it, which spreads each item over the matching slots so
 * their counts stay even. Once every template slot holds its item, the crafter crafts at once and
 * sends results and leftovers to the block it faces, or drops them. Source-side simulation also
 * checks that some templated crafter on the network would take the candidate item.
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
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeSideConfig;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.client.render.payload.ItemPayloadRenderer;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.config.TubesLogger;
import dev.bridelor.mods.tubes.network.TubeNetwork;
import dev.bridelor.mods.tubes.network.TubesNetworkManager;
import dev.bridelor.mods.tubes.upgrade.UpgradeDefaults;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.FrontAndTop;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.CrafterBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ContainerOrHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemUtil;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transfer type for item stacks. Handlers come from the block item capability, and generic checks
 * and lookups come from the base capability class.
 */
public class ItemTransferType extends BaseCapabilityTransferType<ItemStack, ResourceHandler<ItemResource>> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ItemTransferType.class);
    public static final Identifier ID = Identifier.fromNamespaceAndPath("tubes", "item");
    /**
     * The single shared instance. The constructor is private, so registration and callers use this
     * object.
     */
    public static final ItemTransferType INSTANCE = new ItemTransferType();

    private ItemTransferType() {
    }

    @Override
    public Identifier getRegistryName() {
        return ID;
    }

    @Override
    public int getDefaultRate() {
        return TubesConfig.getItemDefaultRate();
    }

    @Override
    public String formatAmount(int amount) {
        return amount + " items";
    }

    @Override
    public UpgradeCapabilities getUpgradeCapabilities() {
        // The physical maximum tier for filter upgrades fills both of the last two arguments.
        // Speed and stack limits come from the item config.
        int filterMax = UpgradeDefaults.getPhysicalMaxTier(UpgradeType.FILTER);
        return UpgradeDefaults.buildCapabilities(
                TubesConfig.getItemMaxSpeedUpgrades(),
                TubesConfig.getItemMaxStackUpgrades(),
                filterMax,
                filterMax
        );
    }

    @Override
    public TransferType.FilterKind getFilterKind() {
        return TransferType.FilterKind.ITEM;
    }

    @Override
    protected ResourceHandler<ItemResource> getCapability(TransferContext context) {
        return context.getCapability(Capabilities.Item.BLOCK);
    }

    @Override
    public boolean canExtract(TransferContext context) {
        // On a server level a crafter is never an item source. On a client level isCrafter is
        // false, so the base check decides.
        if (isCrafter(context)) {
            return false;
        }
        return super.canExtract(context);
    }

    @Override
    public boolean canInsert(TransferContext context) {
        // A crafter only needs to be loaded here; the base capability test is skipped because
        // crafter inserts go through the template logic in insertCrafterInput.
        if (isCrafter(context)) {
            return context.isLoaded();
        }
        return super.canInsert(context);
    }

    @Override
    public TransferSimulationResult<ItemStack> simulateExtract(TransferContext context, long maxAmount) {
        if (isCrafter(context)) {
            return TransferSimulationResult.failure(FailureReason.NOT_SUPPORTED);
        }
        // Starting at slot 0 scans the whole source.
        return simulateExtractStartingFromSlot(context, maxAmount, 0);
    }

    /**
     * Like {@link #simulateExtract(TransferContext, long)} but starts scanning source
     * slots at {@code startSlot}.
     */
    public TransferSimulationResult<ItemStack> simulateExtractStartingFromSlot(
            TransferContext context, long maxAmount, int startSlot) {
        // A null handler means the capability lookup failed, which is reported as NOT_SUPPORTED.
        var handler = getHandlerOrFail(context, "Item simulation");
        if (handler == null) {
            return TransferSimulationResult.failure(FailureReason.NOT_SUPPORTED);
        }

        // A null config means no item filter applies.
        var config = getTubeConfig(context);
        int size = handler.size();
        // Handler extracts take an int, so the request is clamped; for example Long.MAX_VALUE
        // becomes Integer.MAX_VALUE.
        int amount = (int) Math.min(maxAmount, Integer.MAX_VALUE);

        for (int slot = startSlot; slot < size; slot++) {
            var res = handler.getResource(slot);
            if (res.isEmpty()) {
                continue;
            }

            // Each trial extraction has its own transaction, which is closed without commit, so
            // the source is rolled back. A continue also closes it before the next slot.
            try (var tx = Transaction.open(null)) {
                int extracted = handler.extract(slot, res, amount, tx);
                if (extracted <= 0) {
                    continue;
                }
                // The reported stack carries the real extractable count, which may be below the
                // request, and the filter tests that stack.
                var extractedStack = res.toStack(extracted);
                if (config != null && !config.testItemFilter(extractedStack)) {
                    continue;
                }
                // On a server level, an item that no templated crafter destination would take is
                // skipped, so the next slot gets a chance instead.
                if (context.level() instanceof ServerLevel serverLevel
                        && !passesCrafterDestinationFilter(serverLevel, context.pos(), extractedStack)) {
                    continue;
                }
                // The result carries the slot index along with the stack and count.
                return TransferSimulationResult.success(extractedStack, extracted, slot);
            }
        }

        // Reached when every slot is empty, yields nothing, or is rejected by a filter, so a
        // filter rejection here is also reported as SOURCE_EMPTY.
        TubesLogger.debug(LOGGER, "Item simulation failed: {} at {}", FailureReason.SOURCE_EMPTY, context.pos());
        return TransferSimulationResult.failure(FailureReason.SOURCE_EMPTY);
    }

    /**
     * Passes when no network is found, or when the network has no crafter endpoint fed by an
     * insert-enabled templated tube side. Otherwise it passes only if at least one such crafter
     * would take at least one of candidate. Example: two templated crafters with no slot for the
     * item gives false; no templated crafter gives true.
     */
    private boolean passesCrafterDestinationFilter(ServerLevel level, BlockPos sourcePos, ItemStack candidate) {
        TubeNetwork network = resolveNetworkForEndpoint(level, sourcePos);
        if (network == null) {
            return true;
        }

        boolean foundCrafterDestination = false;
        for (BlockPos destPos : network.getEndpoints()) {
            // The source endpoint itself is never treated as a destination.
            if (destPos.equals(sourcePos)) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(destPos);
            if (!(be instanceof CrafterBlockEntity crafter)) {
                continue;
            }
            if (!isCrafterInsertDestination(level, network, destPos)) {
                continue;
            }
            TubeTypeConfig config = getDestinationTypeConfig(level, network, destPos);
            if (config == null || !hasCrafterTemplate(config)) {
                continue;
            }
            foundCrafterDestination = true;
            // simulateCrafterInsertAmount works on a scratch counts array and leaves the crafter
            // unchanged.
            if (simulateCrafterInsertAmount(crafter, config.getCrafterTemplate(), candidate) > 0) {
                return true;
            }
        }

        // Rejects only when templated crafters existed and none accepted.
        return !foundCrafterDestination;
    }

    /**
     * True when some adjacent tube in this network has an item module on the side facing destPos,
     * and that side's item config allows insert. dir points from the destination to the tube, so
     * the tube's facing side is dir.getOpposite().
     */
    private boolean isCrafterInsertDestination(ServerLevel level, TubeNetwork network, BlockPos destPos) {
        for (Direction dir : Direction.values()) {
            BlockPos tubePos = destPos.relative(dir);
            if (!network.getTubes().contains(tubePos)) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(tubePos);
            if (!(be instanceof TubeBlockEntity tube)) {
                continue;
            }
            Direction tubeSide = dir.getOpposite();
            if (!tube.hasModule(tubeSide, ID)) {
                continue;
            }
            TubeSideConfig sideConfig = tube.getSideConfig(tubeSide);
            if (sideConfig == null) {
                continue;
            }
            TubeTypeConfig typeConfig = sideConfig.getTypeConfig(ID);
            if (typeConfig != null && typeConfig.allowsInsert()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first insert-allowing item config on a network tube next to destPos, in
     * Direction.values() order, or null if there is none. It checks only the side config, not
     * whether a module is present.
     */
    @Nullable
    private TubeTypeConfig getDestinationTypeConfig(ServerLevel level, TubeNetwork network, BlockPos destPos) {
        for (Direction dir : Direction.values()) {
            BlockPos tubePos = destPos.relative(dir);
            if (!network.getTubes().contains(tubePos)) {
                continue;
            }
            BlockEntity be = level.getBlockEntity(tubePos);
            if (!(be instanceof TubeBlockEntity tube)) {
                continue;
            }
            Direction tubeSide = dir.getOpposite();
            TubeSideConfig sideConfig = tube.getSideConfig(tubeSide);
            if (sideConfig == null) {
                continue;
            }
            TubeTypeConfig typeConfig = sideConfig.getTypeConfig(ID);
            if (typeConfig != null && typeConfig.allowsInsert()) {
                return typeConfig;
            }
        }
        return null;
    }

    /**
     * Prefers the network registered at endpointPos itself. Otherwise it uses the first
     * neighbouring position, in Direction.values() order, that belongs to a network, or null if
     * none does.
     */
    @Nullable
    private TubeNetwork resolveNetworkForEndpoint(ServerLevel level, BlockPos endpointPos) {
        TubesNetworkManager manager = TubesNetworkManager.get(level);
        TubeNetwork direct = manager.getNetwork(endpointPos);
        if (direct != null) {
            return direct;
        }
        for (Direction dir : Direction.values()) {
            BlockPos tubePos = endpointPos.relative(dir);
            TubeNetwork network = manager.getNetwork(tubePos);
            if (network != null) {
                return network;
            }
        }
        return null;
    }

    @Override
    public TransferSimulationResult<ItemStack> simulateInsert(TransferContext context, ItemStack resource) {
        // For a crafter on a server level, the filter is checked here and then the template
        // distribution decides. simulateCrafterInsert repeats the filter check.
        if (context.level() instanceof ServerLevel && isCrafter(context)) {
            TubeTypeConfig config = getTubeConfig(context);
            if (config != null && !config.testItemFilter(resource)) {
                TubesLogger.debug(LOGGER, "Item simulation failed: {} at {}", FailureReason.FILTER_REJECTED, context.pos());
                return TransferSimulationResult.failure(FailureReason.FILTER_REJECTED);
            }
            return simulateCrafterInsert(context, resource);
        }

        var handler = getHandlerOrFail(context, "Item insert");
        if (handler == null) {
            return TransferSimulationResult.failure(FailureReason.NOT_SUPPORTED);
        }

        var config = getTubeConfig(context);
        if (config != null && !config.testItemFilter(resource)) {
            TubesLogger.debug(LOGGER, "Item simulation failed: {} at {}", FailureReason.FILTER_REJECTED, context.pos());
            return TransferSimulationResult.failure(FailureReason.FILTER_REJECTED);
        }

        // The trial insert is rolled back by closing without commit. On a partial fit, for example
        // 64 offered and 40 accepted, success carries the resource with its original count and an
        // amount of 40.
        try (var tx = Transaction.open(null)) {
            int filled = handler.insert(ItemResource.of(resource), resource.getCount(), tx);
            if (filled <= 0) {
                TubesLogger.debug(LOGGER, "Item simulation failed: {} at {}", FailureReason.DESTINATION_FULL, context.pos());
                return TransferSimulationResult.failure(FailureReason.DESTINATION_FULL);
            }
            return TransferSimulationResult.success(resource, filled);
        }
    }

    @Override
    public long commitTransfer(TransferContext source, TransferContext target, TransferSimulationResult<ItemStack> simulation) {
        // An absent resource means a failed simulation, so nothing moves.
        if (simulation.resource().isEmpty())
            return 0;
        // Crafter sources never commit, which matches canExtract.
        if (isCrafter(source)) {
            return 0;
        }

        // The stack is copied so that setCount does not alter the simulation's own stack; the long
        // amount is narrowed to int.
        ItemStack toTransfer = simulation.resource().orElseThrow(() -> new IllegalStateException("Simulation success but no resource")).copy();
        int amountToTransfer = (int) simulation.amount();
        toTransfer.setCount(amountToTransfer);

        if (!source.isLoaded() || !target.isLoaded()) {
            return 0;
        }

        // A crafter takes items by its template distribution, as in insertOnly. What it does not
        // take goes back to the source.
        if (isCrafter(target)) {
            // Extraction may yield fewer items than simulated. Shrinking by the inserted count
            // leaves the part the crafter refused, which goes back into the source. For example,
            // 10 extracted and 7 taken returns 7 and reinserts 3.
            ItemStack extracted = extractOnly(source, simulation);
            long inserted = insertOnly(target, extracted);
            extracted.shrink((int) inserted);
            insertOnly(source, extracted);
            return inserted;
        }

        var sourceHandler = source.getCapability(Capabilities.Item.BLOCK);
        var targetHandler = target.getCapability(Capabilities.Item.BLOCK);

        if (sourceHandler == null || targetHandler == null) {
            return 0;
        }

        // Moves items matching the simulated stack, up to amountToTransfer, and returns the moved
        // count. The simulated slot is not passed, so matching items may come from any source
        // slot.
        return ResourceHandlerUtil.moveStacking(sourceHandler, targetHandler,
                r -> r.matches(toTransfer), amountToTransfer, null);
    }

    /**
     * Failure order: a non-crafter gives NOT_SUPPORTED, an empty stack gives SOURCE_EMPTY, a
     * filter miss gives FILTER_REJECTED, and a missing template or no room gives DESTINATION_FULL.
     * On success the copy is sized to the insertable count.
     */
    private TransferSimulationResult<ItemStack> simulateCrafterInsert(TransferContext context, ItemStack resource) {
        BlockEntity be = context.level().getBlockEntity(context.pos());
        if (!(be instanceof CrafterBlockEntity crafter)) {
            return TransferSimulationResult.failure(FailureReason.NOT_SUPPORTED);
        }

        if (resource.isEmpty()) {
            return TransferSimulationResult.failure(FailureReason.SOURCE_EMPTY);
        }

        TubeTypeConfig config = getTubeConfig(context);
        if (config != null && !config.testItemFilter(resource)) {
            TubesLogger.debug(LOGGER, "Item simulation failed: {} at {}", FailureReason.FILTER_REJECTED, context.pos());
            return TransferSimulationResult.failure(FailureReason.FILTER_REJECTED);
        }

        if (config == null || !hasCrafterTemplate(config)) {
            return TransferSimulationResult.failure(FailureReason.DESTINATION_FULL);
        }

        List<ItemStack> template = config.getCrafterTemplate();
        int insertable = simulateCrafterInsertAmount(crafter, template, resource);
        if (insertable <= 0) {
            return TransferSimulationResult.failure(FailureReason.DESTINATION_FULL);
        }

        ItemStack simulated = resource.copy();
        simulated.setCount(insertable);
        return TransferSimulationResult.success(simulated, insertable);
    }

    /**
     * Places resource one item at a time into a counts array without touching the crafter. Example
     * with two matching empty slots and 5 items: [1,0], [1,1], [2,1], [2,2], [3,2], which returns
     * 5.
     */
    private int simulateCrafterInsertAmount(CrafterBlockEntity crafter, List<ItemStack> template, ItemStack resource) {
        int[] counts = buildCrafterCounts(crafter, template, resource);
        if (counts == null) {
            return 0;
        }

        int remaining = resource.getCount();
        int inserted = 0;
        // Stops when the resource runs out or findCrafterInsertSlot finds no usable slot with
        // room, so the loop runs at most resource.getCount() times.
        while (remaining > 0) {
            int slot = findCrafterInsertSlot(crafter, template, resource, counts);
            if (slot < 0) {
                break;
            }
            counts[slot]++;
            remaining--;
            inserted++;
        }

        return inserted;
    }

    @Override
    public ItemStack extractOnly(TransferContext source, TransferSimulationResult<ItemStack> simulation) {
        if (simulation.resource().isEmpty()) return ItemStack.EMPTY;
        if (!source.isLoaded()) return ItemStack.EMPTY;
        if (isCrafter(source)) return ItemStack.EMPTY;

        var sourceHandler = source.getCapability(Capabilities.Item.BLOCK);
        if (sourceHandler == null) return ItemStack.EMPTY;

        // The sized copy serves only as the match template for extractFirst.
        ItemStack simulated = simulation.resource().orElseThrow(
                () -> new IllegalStateException("Simulation success but no resource")).copy();
        simulated.setCount((int) simulation.amount());

        var stack = ResourceHandlerUtil.extractFirst(sourceHandler,
                r -> r.matches(simulated), (int) simulation.amount(), null);
        // A null or empty result from extractFirst becomes ItemStack.EMPTY.
        if (stack != null && !stack.isEmpty()) {
            return stack.resource().toStack(stack.amount());
        }
        return ItemStack.EMPTY;
    }

    @Override
    public long insertOnly(TransferContext target, ItemStack resource) {
        if (resource.isEmpty()) return 0;
        if (!target.isLoaded()) return 0;

        // Crafters on a server level take items by template distribution instead of through their
        // capability.
        if (target.level() instanceof ServerLevel && isCrafter(target)) {
            return insertCrafterInput(target, resource);
        }

        var targetHandler = target.getCapability(Capabilities.Item.BLOCK);
        if (targetHandler == null) return 0;

        // Unlike simulateInsert, the transaction is committed, so the insert is real. The returned
        // count may be below resource.getCount().
        try (var tx = Transaction.open(null)) {
            int inserted = targetHandler.insert(ItemResource.of(resource), resource.getCount(), tx);
            tx.commit();
            return inserted;
        }
    }

    @Override
    public boolean isEmpty(ItemStack resource) {
        // Null counts as empty.
        return resource == null || resource.isEmpty();
    }

    @Override
    public int getModuleColor() {
        return 0xAA_FF_AA_00;
    }

    @Override
    public @Nullable ITransferPayloadRenderer<ItemStack> getPayloadRenderer() {
        return ItemPayloadRenderer.INSTANCE;
    }

    @Override
    public TransferTypeGuiInfo getGuiInfo() {
        return new TransferTypeGuiInfo(
                ID,
                "tubes.transfertype.tubes.item.name",
                Identifier.fromNamespaceAndPath("minecraft", "chest")
        );
    }

    @Override
    public CompoundTag serializePayload(ItemStack resource, HolderLookup.Provider registries) {
        // An encoding failure yields an empty tag rather than an exception.
        return (CompoundTag) ItemStack.CODEC.encodeStart(NbtOps.INSTANCE, resource).result().orElse(new CompoundTag());
    }

    @Override
    public @Nullable ItemStack deserializePayload(CompoundTag tag, HolderLookup.Provider registries) {
        // A parse failure yields ItemStack.EMPTY, so this returns a non-null stack.
        return ItemStack.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(ItemStack.EMPTY);
    }

    public static void register() {
        // Makes INSTANCE known to TransferTypeRegistry.
        TransferTypeRegistry.register(INSTANCE);
    }

    private ResourceHandler<ItemResource> getHandlerOrFail(TransferContext context, String action) {
        // Returns null when the base lookup finds no handler; each caller turns that into
        // NOT_SUPPORTED.
        return getCapabilityOrNull(context, LOGGER, action);
    }

    private boolean isCrafter(TransferContext context) {
        // Only a ServerLevel is checked. On a client level every context counts as a non-crafter,
        // so the crafter paths run only on the server.
        if (!(context.level() instanceof ServerLevel)) {
            return false;
        }
        BlockEntity be = context.level().getBlockEntity(context.pos());
        return be instanceof CrafterBlockEntity;
    }

    /**
     * Uses the same per-item distribution as simulateCrafterInsertAmount, then writes the counts
     * into the crafter slots, marks it changed and tries to craft. A filter miss, a missing
     * template or a non-crafter block returns 0.
     */
    private long insertCrafterInput(TransferContext target, ItemStack resource) {
        BlockEntity be = target.level().getBlockEntity(target.pos());
        if (!(be instanceof CrafterBlockEntity crafter)) {
            return 0;
        }

        TubeTypeConfig config = getTubeConfig(target);
        if (config != null && !config.testItemFilter(resource)) {
            return 0;
        }

        if (config == null || !hasCrafterTemplate(config)) {
            return 0;
        }

        List<ItemStack> template = config.getCrafterTemplate();
        int[] counts = buildCrafterCounts(crafter, template, resource);
        if (counts == null) {
            return 0;
        }

        int remaining = resource.getCount();
        int inserted = 0;
        while (remaining > 0) {
            int slot = findCrafterInsertSlot(crafter, template, resource, counts);
            if (slot < 0) {
                break;
            }
            counts[slot]++;
            remaining--;
            inserted++;
        }

        // Slots are written and crafting is tried only when at least one item was placed, so a
        // refused insert leaves the crafter and its neighbours untouched.
        if (inserted > 0) {
            applyCrafterCounts(crafter, template, resource, counts);
            crafter.setChanged();
            if (target.level() instanceof ServerLevel serverLevel) {
                autoCraftCrafter(serverLevel, target.pos(), crafter, template);
            }
        }

        return inserted;
    }

    /**
     * Crafts at most 64 times per insert. It stops early once the template is no longer satisfied,
     * no recipe matches the grid, or the result is empty. The block state is read once, before the
     * loop.
     */
    private void autoCraftCrafter(ServerLevel level, BlockPos pos, CrafterBlockEntity crafter, List<ItemStack> template) {
        BlockState state = crafter.getBlockState();
        for (int crafts = 0; crafts < 64 && isCrafterTemplateSatisfied(crafter, template); crafts++) {
            CraftingInput input = crafter.asCraftInput();
            Optional<RecipeHolder<CraftingRecipe>> recipeOpt = CrafterBlock.getPotentialResults(level, input);
            if (recipeOpt.isEmpty()) {
                break;
            }
            RecipeHolder<CraftingRecipe> recipeHolder = recipeOpt.get();
            ItemStack result = recipeHolder.value().assemble(input);
            if (result.isEmpty()) {
                break;
            }

            // Each craft resets the crafting ticks to 6 and sets the CRAFTING property when the
            // block has it.
            crafter.setCraftingTicksRemaining(6);
            if (state.hasProperty(BlockStateProperties.CRAFTING)) {
                level.setBlock(pos, state.setValue(BlockStateProperties.CRAFTING, true), Block.UPDATE_CLIENTS);
            }

            // The result is dispensed first, then every non-empty remaining item from the recipe.
            result.onCraftedBySystem(level);
            dispenseRemainder(level, pos, crafter, result, state);
            NonNullList<ItemStack> remaining = recipeHolder.value().getRemainingItems(input);
            for (ItemStack remainder : remaining) {
                if (!remainder.isEmpty()) {
                    dispenseRemainder(level, pos, crafter, remainder, state);
                }
            }

            // Takes one item from every non-empty slot for this craft. A template slot that
            // empties makes isCrafterTemplateSatisfied fail on the next check, which ends the
            // loop.
            crafter.getItems().forEach(stack -> {
                if (!stack.isEmpty()) {
                    stack.shrink(1);
                }
            });
            crafter.setChanged();
        }
    }

    /**
     * Sends stack into the block in front of the crafter, entering through the face toward the
     * crafter, and drops whatever does not fit.
     */
    private void dispenseRemainder(ServerLevel level, BlockPos pos, CrafterBlockEntity crafter,
                                   ItemStack stack, BlockState state) {
        Direction direction = getCrafterOutputDirection(state);
        ContainerOrHandler containerOrHandler = HopperBlockEntity.getContainerOrHandlerAt(
                level,
                pos.relative(direction),
                direction.getOpposite()
        );
        Container container = containerOrHandler.container();

        ItemStack remaining = stack.copy();
        // For a crafter target, or a stack larger than the container allows per slot, items go in
        // one at a time until one is refused. For example, 16 items into a container with a limit
        // of 1 makes up to 16 single inserts.
        if (container != null && (container instanceof CrafterBlockEntity || remaining.getCount() > container.getMaxStackSize(remaining))) {
            while (!remaining.isEmpty()) {
                ItemStack single = remaining.copyWithCount(1);
                ItemStack leftover = HopperBlockEntity.addItem(crafter, container, single, direction.getOpposite());
                if (!leftover.isEmpty()) {
                    break;
                }
                remaining.shrink(1);
            }
        } else if (!containerOrHandler.isEmpty()) {
            int before;
            do {
                if (remaining.isEmpty()) {
                    break;
                }
                before = remaining.getCount();
                if (container != null) {
                    remaining = HopperBlockEntity.addItem(crafter, container, remaining, direction.getOpposite());
                } else {
                    remaining = ItemUtil.insertItemReturnRemaining(containerOrHandler.itemHandler(), remaining, false, null);
                }
            } while (before != remaining.getCount());
        }

        // Whatever no neighbour accepted is dropped as an item entity.
        if (!remaining.isEmpty()) {
            spawnItem(level, pos, remaining, state);
        }
    }

    /**
     * Uses the front of the ORIENTATION property; a state without that property falls back to
     * NORTH.
     */
    private Direction getCrafterOutputDirection(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.ORIENTATION)) {
            return Direction.NORTH;
        }
        FrontAndTop orientation = state.getValue(BlockStateProperties.ORIENTATION);
        return orientation.front();
    }

    private void spawnItem(ServerLevel level, BlockPos pos, ItemStack stack, BlockState state) {
        Direction direction = getCrafterOutputDirection(state);
        // The item spawns 0.7 blocks from the block centre toward the output side, with the
        // default pickup delay and a small random velocity that is biased 0.2 upward.
        Vec3 spawnPos = Vec3.atCenterOf(pos).relative(direction, 0.7);
        ItemEntity itemEntity = new ItemEntity(level, spawnPos.x, spawnPos.y, spawnPos.z, stack);
        itemEntity.setDefaultPickUpDelay();
        itemEntity.setDeltaMovement(
                level.getRandom().nextGaussian() * 0.05,
                level.getRandom().nextGaussian() * 0.05 + 0.2,
                level.getRandom().nextGaussian() * 0.05
        );
        level.addFreshEntity(itemEntity);
    }

    private boolean hasCrafterTemplate(TubeTypeConfig config) {
        // A template counts only if at least one entry is non-null and non-empty.
        return config.getCrafterTemplate().stream().anyMatch(stack -> stack != null && !stack.isEmpty());
    }

    /**
     * Checks the slots covered by both the crafter size and the template length, skipping disabled
     * slots. A blank template entry needs an empty slot, and a filled entry needs the same item
     * and components, with any count. Example: template [stick, blank] with slots [1 stick, empty]
     * is satisfied, while slots [empty, empty] are not.
     */
    private boolean isCrafterTemplateSatisfied(CrafterBlockEntity crafter, List<ItemStack> template) {
        int size = Math.min(crafter.getContainerSize(), template.size());
        for (int slot = 0; slot < size; slot++) {
            if (crafter.isSlotDisabled(slot)) {
                continue;
            }
            ItemStack templateStack = template.get(slot);
            if (templateStack == null || templateStack.isEmpty()) {
                if (!crafter.getItem(slot).isEmpty()) {
                    return false;
                }
                continue;
            }
            ItemStack existing = crafter.getItem(slot);
            if (existing.isEmpty()) {
                return false;
            }
            if (!ItemStack.isSameItemSameComponents(existing, templateStack)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds the current count for each slot, with -1 for a slot that cannot take resource. That
     * covers a disabled slot, a blank template entry, a template for another item, or a slot
     * holding another item. Example: template [plank, stick, plank], slots [3 planks, empty,
     * empty] and resource plank give [3, -1, 0].
     */
    private int[] buildCrafterCounts(CrafterBlockEntity crafter, List<ItemStack> template, ItemStack resource) {
        int size = Math.min(crafter.getContainerSize(), template.size());
        int[] counts = new int[size];

        for (int slot = 0; slot < size; slot++) {
            if (crafter.isSlotDisabled(slot)) {
                counts[slot] = -1;
                continue;
            }
            ItemStack templateStack = template.get(slot);
            if (templateStack == null || templateStack.isEmpty()) {
                counts[slot] = -1;
                continue;
            }
            if (!ItemStack.isSameItemSameComponents(templateStack, resource)) {
                counts[slot] = -1;
                continue;
            }
            ItemStack existing = crafter.getItem(slot);
            if (!existing.isEmpty() && !ItemStack.isSameItemSameComponents(existing, resource)) {
                counts[slot] = -1;
                continue;
            }
            counts[slot] = existing.isEmpty() ? 0 : existing.getCount();
        }

        return counts;
    }

    /**
     * Picks the usable slot with the lowest count, with ties going to the lowest index. It skips
     * slots that are at capacity or for which smallerStackExists holds, and returns -1 when none
     * is left.
     */
    private int findCrafterInsertSlot(CrafterBlockEntity crafter, List<ItemStack> template, ItemStack resource, int[] counts) {
        int size = Math.min(crafter.getContainerSize(), template.size());
        int slotIndex = -1;
        int minCount = Integer.MAX_VALUE;

        int maxPerSlot = resource.getMaxStackSize();

        for (int slot = 0; slot < size; slot++) {
            int count = counts[slot];
            if (count < 0) {
                continue;
            }
            // Example counts [2,1,3]: slot 0 is skipped because slot 1 is smaller, slot 1 becomes
            // the minimum, and slot 2 loses with 3.
            if (smallerStackExists(counts, slot, size)) {
                continue;
            }
            ItemStack existing = crafter.getItem(slot);
            // Capacity is the resource's max stack size, lowered to the existing stack's max when
            // the slot is occupied.
            int max = existing.isEmpty() ? maxPerSlot : Math.min(existing.getMaxStackSize(), maxPerSlot);
            if (count >= max) {
                continue;
            }
            if (count < minCount) {
                minCount = count;
                slotIndex = slot;
            }
        }

        return slotIndex;
    }

    /**
     * Looks only at later slots. It is true when a later usable slot is empty or holds fewer
     * items; a slot whose own count is 0 never yields to another.
     */
    private boolean smallerStackExists(int[] counts, int slot, int size) {
        int count = counts[slot];
        if (count == 0) {
            return false;
        }
        for (int i = slot + 1; i < size; i++) {
            int other = counts[i];
            if (other < 0) {
                continue;
            }
            if (other == 0) {
                return true;
            }
            if (other < count) {
                return true;
            }
        }
        return false;
    }

    /**
     * Writes back only the counts that changed. An empty slot receives a copy of resource at the
     * new count, and an existing stack is resized and then passed back through setItem.
     */
    private void applyCrafterCounts(CrafterBlockEntity crafter, List<ItemStack> template, ItemStack resource, int[] counts) {
        int size = Math.min(crafter.getContainerSize(), template.size());
        for (int slot = 0; slot < size; slot++) {
            int count = counts[slot];
            if (count < 0) {
                continue;
            }
            ItemStack existing = crafter.getItem(slot);
            int current = existing.isEmpty() ? 0 : existing.getCount();
            if (count == current) {
                continue;
            }
            if (existing.isEmpty()) {
                ItemStack placed = resource.copy();
                placed.setCount(count);
                crafter.setItem(slot, placed);
            } else {
                existing.setCount(count);
                crafter.setItem(slot, existing);
            }
        }
    }

}
