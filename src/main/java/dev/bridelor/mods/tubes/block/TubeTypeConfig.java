/*
 * Holds one transfer type's settings for one tube side: transfer mode, priority, round-robin flag,
 * upgrade slots, running transfer counters, item or fluid filter lists and a crafter template.
 * Upgrade slots have fixed roles by index (0 speed, 1 stack, 2 filter), and slot 2 decides whether
 * the filter lists take part in testItemFilter and testFluidFilter at all. Changes to the upgrade
 * slots call back into the owning block entity, which is only known after setOwningBlockEntity
 * runs, so slot changes made before that call notify nobody. save and load round-trip every field
 * through NBT, using the item codec with the given registries, and load resets each list before
 * refilling it.
 */
package dev.bridelor.mods.tubes.block;

import com.mojang.serialization.DataResult;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket;
import dev.bridelor.mods.tubes.network.filter.FilterMode;
import dev.bridelor.mods.tubes.network.filter.ItemFilterValidator;
import dev.bridelor.mods.tubes.upgrade.UpgradeDefaults;
import dev.bridelor.mods.tubes.upgrade.UpgradeItem;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.CrafterBlockEntity;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemUtil;

public class TubeTypeConfig {
    public TubeBlockEntity.TransferMode mode = TubeBlockEntity.TransferMode.BOTH;
    public int priority = TubesConfig.DEFAULT_PRIORITY;
    public boolean roundRobin = false;
    public final ItemStacksResourceHandler upgradeSlots;
    /**
     * Running counters changed only by recordTransfer or load; a last tick of -1 means no transfer
     * has been recorded yet.
     */
    private long totalTransferred = 0L;
    private long transferOps = 0L;
    private long lastTransferGameTick = -1L;

    // Internal owning block entity for callbacks
    private TubeBlockEntity owningBlockEntity;

    public void setOwningBlockEntity(TubeBlockEntity blockEntity) {
        this.owningBlockEntity = blockEntity;
    }

    /**
     * Zero or negative amounts are dropped, so the operation count only counts real movement;
     * recording 64 and then 0 at tick 100 leaves total 64, ops 1 and last tick 100.
     */
    public void recordTransfer(long amount, long gameTick) {
        if (amount <= 0L) {
            return;
        }
        totalTransferred += amount;
        transferOps += 1L;
        lastTransferGameTick = gameTick;
    }

    public long getTotalTransferred() {
        return totalTransferred;
    }

    public long getTransferOps() {
        return transferOps;
    }

    public long getLastTransferGameTick() {
        return lastTransferGameTick;
    }

    /**
     * The filter mode is shared by item and fluid filtering, since both setFilterData and
     * setFluidFilterData overwrite it.
     */
    private FilterMode filterMode = FilterMode.WHITELIST;
    private ApplyTubeFilterPacket.MatchMode matchMode = ApplyTubeFilterPacket.MatchMode.IGNORE_NBT;
    private final List<ItemStack> filterItems = new ArrayList<>();
    private final List<Holder<Fluid>> filterFluids = new ArrayList<>();
    private final List<ItemStack> crafterTemplate = new ArrayList<>();

    /**
     * Slot count is 3 when the type is not registered or reading its upgrades throws; otherwise it
     * equals the declared upgrade count, except that no upgrades together with filter kind NONE
     * gives 2. With no upgrades and any other filter kind it stays 0.
     */
    public TubeTypeConfig(Identifier transferTypeId) {
        // Create upgrade slots based on the transfer type, if available.
        // Support up to 3 standard upgrade slots: SPEED, STACK, FILTER
        int slotCount = 3;
        Optional<TransferType<?>> apiOpt = TransferTypeRegistry.get(transferTypeId);
        if (apiOpt.isPresent()) {
            try {
                TransferType<?> apiType = apiOpt.get();
                List<UpgradeType> avail = apiType.getAvailableUpgrades();
                slotCount = avail.size();
                    // If this transfer type has no declared upgrades and its filter kind is NONE, use 2 slots
                    if (slotCount == 0 && apiType.getFilterKind() == TransferType.FilterKind.NONE) {
                        slotCount = 2;
                    }
            } catch (Exception ignored) {
                slotCount = 3;
            }
        }

        final TransferType<?> resolvedApiType = apiOpt.orElse(null);
        // The handler is built here so its overrides can read the resolved type; a null type sends
        // every capacity lookup to the global defaults.
        this.upgradeSlots = new ItemStacksResourceHandler(slotCount) {
            @Override
            protected int getCapacity(int index, ItemResource resource) {
                // The slot index alone picks the upgrade kind, so any index of 3 or more has
                // capacity 0 and accepts nothing.
                UpgradeType uType = switch (index) {
                    case 0 -> UpgradeType.SPEED;
                    case 1 -> UpgradeType.STACK;
                    case 2 -> UpgradeType.FILTER;
                    default -> null;
                };

                if (uType == null) {
                    return 0;
                }

                if (resolvedApiType != null) {
                    // Capacity is the larger of the extract and insert limits for that upgrade;
                    // with 4 and 8 the slot holds 8, and if both are 0 or less the physical max
                    // tier is used instead.
                    int extractMax = resolvedApiType.getUpgradeCapabilities().get(uType).max(true);
                    int insertMax = resolvedApiType.getUpgradeCapabilities().get(uType).max(false);
                    int max = Math.max(extractMax, insertMax);
                    if (max > 0) return max;
                }

                // Fallback to global defaults
                return UpgradeDefaults.getPhysicalMaxTier(uType);
            }

            @Override
            public boolean isValid(int index, ItemResource resource) {
                // Only upgrade items whose upgrade type matches the slot's fixed role pass, so a
                // stack upgrade can never sit in the speed slot.
                if (resource == null || resource.isEmpty()) return false;
                ItemStack stack = resource.toStack(1);
                if (!(stack.getItem() instanceof UpgradeItem upgradeItem)) return false;

                return switch (index) {
                    case 0 -> upgradeItem.getUpgradeType() == UpgradeType.SPEED;
                    case 1 -> upgradeItem.getUpgradeType() == UpgradeType.STACK;
                    case 2 -> upgradeItem.getUpgradeType() == UpgradeType.FILTER;
                    default -> false;
                };
            }

            @Override
            protected void onContentsChanged(int index, ItemStack previousContents) {
                // The owner is null until setOwningBlockEntity is called, which happens after
                // construction.
                if (owningBlockEntity != null) {
                    owningBlockEntity.onUpgradeChanged();
                }
            }
        };
    }

    /**
     * BOTH satisfies both allowsExtract and allowsInsert; EXTRACT and INSERT satisfy only their
     * own check.
     */
    public boolean allowsExtract() {
        return mode == TubeBlockEntity.TransferMode.EXTRACT || mode == TubeBlockEntity.TransferMode.BOTH;
    }

    public boolean allowsInsert() {
        return mode == TubeBlockEntity.TransferMode.INSERT || mode == TubeBlockEntity.TransferMode.BOTH;
    }

    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putString("mode", mode.name());
        tag.putInt("priority", priority);
        tag.putBoolean("roundRobin", roundRobin);
        tag.putLong("totalTransferred", totalTransferred);
        tag.putLong("transferOps", transferOps);
        tag.putLong("lastTransferGameTick", lastTransferGameTick);
        // Save upgrade items
        CompoundTag upgradesTag = new CompoundTag();
        // Size is stored so load can bound how many slot keys it reads.
        int slots = upgradeSlots.size();
        upgradesTag.putInt("Size", slots);
        for (int i = 0; i < slots; i++) {
            final int slot = i;
            ItemStack stack = ItemUtil.getStack(upgradeSlots, i);
            // Empty slots write no key, and load treats a missing key as an empty slot.
            if (!stack.isEmpty()) {
                // Save the ItemStack directly using the codec and append to upgrades tag
                DataResult<Tag> result = ItemStack.CODEC.encodeStart(
                        registries.createSerializationContext(NbtOps.INSTANCE), stack);
                // A stack the codec fails to encode is left out, so after load that slot comes
                // back empty.
                result.result().ifPresent(encoded -> upgradesTag.put("Item" + slot, encoded));
            }
        }
        tag.put("upgrades", upgradesTag);
        
        // Save filter data (mode and items/fluids)
        tag.putString("filterMode", filterMode.name());
        tag.putString("matchMode", matchMode.name());
        
        // Save item filter items
        if (!filterItems.isEmpty()) {
            ListTag itemsList = new ListTag();
            for (ItemStack stack : filterItems) {
                DataResult<Tag> result = ItemStack.CODEC.encodeStart(
                        registries.createSerializationContext(NbtOps.INSTANCE), stack);
                result.result().ifPresent(itemsList::add);
            }
            tag.put("filterItems", itemsList);
        }
        
        // Save fluid filter fluids
        if (!filterFluids.isEmpty()) {
            ListTag fluidsList = new ListTag();
            for (Holder<Fluid> fluidHolder : filterFluids) {
                CompoundTag fluidTag = new CompoundTag();
                // A fluid holder with no registry key is written as an empty string, which load
                // skips.
                Identifier fluidId = fluidHolder.unwrapKey()
                    .map(ResourceKey::identifier)
                    .orElse(null);
                fluidTag.putString("fluid", fluidId != null ? fluidId.toString() : "");
                fluidsList.add(fluidTag);
            }
            tag.put("filterFluids", fluidsList);
        }

        // Empty template positions are written as empty compounds so every stack keeps its grid
        // index in the list.
        if (!crafterTemplate.isEmpty()) {
            ListTag templateList = new ListTag();
            RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
            for (ItemStack stack : crafterTemplate) {
                if (stack == null || stack.isEmpty()) {
                    templateList.add(new CompoundTag());
                    continue;
                }

                DataResult<Tag> result = ItemStack.CODEC.encodeStart(ops, stack);
                result.result().ifPresentOrElse(templateList::add, () -> templateList.add(new CompoundTag()));
            }
            tag.put("crafterTemplate", templateList);
        }
        
        return tag;
    }

    /**
     * Missing keys fall back to defaults, and unknown enum names fall back to BOTH, WHITELIST or
     * IGNORE_NBT.
     */
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag == null) return;
        String modeName = tag.getStringOr("mode", TubeBlockEntity.TransferMode.BOTH.name());
        try {
            mode = TubeBlockEntity.TransferMode.valueOf(modeName);
        } catch (IllegalArgumentException ignored) {
            mode = TubeBlockEntity.TransferMode.BOTH;
        }
        priority = tag.getIntOr("priority", TubesConfig.DEFAULT_PRIORITY);
        roundRobin = tag.getBooleanOr("roundRobin", false);
        totalTransferred = tag.getLongOr("totalTransferred", 0L);
        transferOps = tag.getLongOr("transferOps", 0L);
        lastTransferGameTick = tag.getLongOr("lastTransferGameTick", -1L);

        // Load upgrade items
        CompoundTag upgradesTag = tag.getCompoundOrEmpty("upgrades");
        // Only the smaller of the saved Size and the current slot count is read; a save with Size
        // 3 loaded into a 2-slot handler restores slots 0 and 1 and drops slot 2.
        int slots = upgradesTag.getIntOr("Size", upgradeSlots.size());
        // Try to decode each stored ItemStack and set into upgrade handler
        RegistryOps<Tag> ops = registries.createSerializationContext(NbtOps.INSTANCE);
        for (int i = 0; i < slots && i < upgradeSlots.size(); i++) {
            String slotKey = "Item" + i;
            if (upgradesTag.contains(slotKey)) {
                Tag itemTag = upgradesTag.get(slotKey);
                DataResult<ItemStack> decoded = ItemStack.CODEC.parse(ops, itemTag);
                ItemStack stack = decoded.result().orElse(ItemStack.EMPTY);
                if (stack.isEmpty()) {
                    upgradeSlots.set(i, ItemResource.EMPTY, 0);
                } else {
                    upgradeSlots.set(i, ItemResource.of(stack), stack.getCount());
                }
            } else {
                // Slots with no saved key are cleared, so load replaces the slot contents rather
                // than merging with them.
                upgradeSlots.set(i, ItemResource.EMPTY, 0);
            }
        }
        
        // Load filter data
        if (tag.contains("filterMode")) {
            String filter = tag.getStringOr("filterMode", filterMode.name());
            try {
                filterMode = FilterMode.valueOf(filter);
            } catch (IllegalArgumentException ignored) {
                filterMode = FilterMode.WHITELIST;
            }
        }
        
        if (tag.contains("matchMode")) {
            String match = tag.getStringOr("matchMode", matchMode.name());
            try {
                matchMode = ApplyTubeFilterPacket.MatchMode.valueOf(match);
            } catch (IllegalArgumentException ignored) {
                matchMode = ApplyTubeFilterPacket.MatchMode.IGNORE_NBT;
            }
        }
        
        // Load item filter items
        filterItems.clear();
        ListTag itemsList = tag.getListOrEmpty("filterItems");
        RegistryOps<Tag> itemOps = registries.createSerializationContext(NbtOps.INSTANCE);
        for (int i = 0; i < itemsList.size(); i++) {
            CompoundTag itemTag = itemsList.getCompoundOrEmpty(i);
            if (itemTag != null) {
                DataResult<ItemStack> decoded = ItemStack.CODEC.parse(itemOps, itemTag);
                ItemStack stack = decoded.result().orElse(ItemStack.EMPTY);
                if (!stack.isEmpty()) {
                    filterItems.add(stack);
                }
            }
        }
        
        // Load fluid filter fluids
        filterFluids.clear();
        ListTag fluidsList = tag.getListOrEmpty("filterFluids");
        for (int i = 0; i < fluidsList.size(); i++) {
            CompoundTag fluidTag = fluidsList.getCompoundOrEmpty(i);
            String fid = fluidTag.getStringOr("fluid", "");
            if (!fid.isEmpty()) {
                Identifier fluidId = Identifier.tryParse(fid);
                if (fluidId != null) {
                    // The fluid registry must be present in the lookup or this throws; ids not
                    // found in it are skipped.
                    HolderLookup.RegistryLookup<Fluid> fluidLookup = registries.lookupOrThrow(Registries.FLUID);
                    fluidLookup.get(
                        ResourceKey.create(Registries.FLUID, fluidId)
                    ).ifPresent(filterFluids::add);
                }
            }
        }

        crafterTemplate.clear();
        ListTag templateList = tag.getListOrEmpty("crafterTemplate");
        RegistryOps<Tag> templateOps = registries.createSerializationContext(NbtOps.INSTANCE);
        for (int i = 0; i < templateList.size(); i++) {
            CompoundTag itemTag = templateList.getCompoundOrEmpty(i);
            // An empty compound restores an empty position, matching what save writes for empty
            // template stacks.
            if (itemTag == null || itemTag.isEmpty()) {
                crafterTemplate.add(ItemStack.EMPTY);
                continue;
            }

            DataResult<ItemStack> decoded = ItemStack.CODEC.parse(templateOps, itemTag);
            crafterTemplate.add(decoded.result().orElse(ItemStack.EMPTY));
        }

        // Padding brings the list up to the crafter's container size even when nothing was saved;
        // a longer saved list is kept as read, since only setCrafterTemplate trims.
        while (crafterTemplate.size() < CrafterBlockEntity.CONTAINER_SIZE) {
            crafterTemplate.add(ItemStack.EMPTY);
        }
    }

    public List<ItemStack> getCrafterTemplate() {
        // The view is read-only, but it reflects later changes to the template and hands out the
        // stored stacks themselves.
        return Collections.unmodifiableList(crafterTemplate);
    }

    /**
     * Each stack is copied with a count of 1 and nulls become empty, then the list is padded or
     * cut to exactly the crafter's container size.
     */
    public void setCrafterTemplate(List<ItemStack> template) {
        crafterTemplate.clear();
        if (template != null) {
            for (ItemStack stack : template) {
                crafterTemplate.add(stack == null ? ItemStack.EMPTY : stack.copyWithCount(1));
            }
        }

        while (crafterTemplate.size() < CrafterBlockEntity.CONTAINER_SIZE) {
            crafterTemplate.add(ItemStack.EMPTY);
        }
        if (crafterTemplate.size() > CrafterBlockEntity.CONTAINER_SIZE) {
            crafterTemplate.subList(CrafterBlockEntity.CONTAINER_SIZE, crafterTemplate.size()).clear();
        }
    }

    public void clearCrafterTemplate() {
        // Clearing leaves a full-size list of empty stacks rather than an empty list, so template
        // positions still line up with the crafter grid.
        crafterTemplate.clear();
        for (int i = 0; i < CrafterBlockEntity.CONTAINER_SIZE; i++) {
            crafterTemplate.add(ItemStack.EMPTY);
        }
    }

    /**
     * Return the item amount stored in the stack (upgrade) slot, or 0 if none or if the handler
     * has no such slot.
     */
    public int getStackUpgradeCount() {
        // Slot 1 is the stack upgrade slot; a handler with a single slot has none, so this gives
        // 0.
        ItemStack stack = upgradeSlots.size() > 1 ? ItemUtil.getStack(upgradeSlots, 1) : ItemStack.EMPTY;
        return stack.isEmpty() ? 0 : stack.getCount();
    }

    public int getSpeedUpgradeCount() {
        // Slot 0 is the speed upgrade slot; a handler with no slots gives 0.
        ItemStack stack = upgradeSlots.size() > 0 ? ItemUtil.getStack(upgradeSlots, 0) : ItemStack.EMPTY;
        return stack.isEmpty() ? 0 : stack.getCount();
    }
    
    // === Filter data accessors ===
    
    public FilterMode getFilterMode() {
        return filterMode;
    }
    
    public ApplyTubeFilterPacket.MatchMode getMatchMode() {
        return matchMode;
    }
    
    public List<ItemStack> getFilterItems() {
        return Collections.unmodifiableList(filterItems);
    }
    
    public List<Holder<Fluid>> getFilterFluids() {
        return Collections.unmodifiableList(filterFluids);
    }
    
    /**
     * Set the filter data for item transfers.
     */
    public void setFilterData(FilterMode mode, ApplyTubeFilterPacket.MatchMode newMatchMode, List<ItemStack> items) {
        // Null modes fall back to WHITELIST and IGNORE_NBT; non-empty stacks are copied so later
        // changes to the caller's stacks do not reach the filter.
        this.filterMode = mode == null ? FilterMode.WHITELIST : mode;
        this.matchMode = newMatchMode == null ? ApplyTubeFilterPacket.MatchMode.IGNORE_NBT : newMatchMode;
        this.filterItems.clear();
        if (items != null) {
            for (ItemStack s : items) {
                if (s == null || s.isEmpty()) {
                    continue;
                }
                this.filterItems.add(s.copy());
            }
        }
    }

    /**
     * Set the filter data for fluid transfers.
     */
    public void setFluidFilterData(FilterMode mode, List<Holder<Fluid>> fluids) {
        // Only the fluid list and the shared filter mode change here; match mode and item list are
        // left as they are, and null entries are kept and later skipped by testFluidFilter.
        this.filterMode = mode == null ? FilterMode.WHITELIST : mode;
        this.filterFluids.clear();
        if (fluids != null) {
            this.filterFluids.addAll(fluids);
        }
    }

    /**
     * The filter upgrade lives in slot 2, so a handler with 2 or fewer slots never enables
     * filtering.
     */
    private boolean hasFilterUpgradeInstalled() {
        return upgradeSlots.size() > 2 && !ItemUtil.getStack(upgradeSlots, 2).isEmpty();
    }

    /**
     * Empty candidates are rejected, everything passes without a filter upgrade, and an empty
     * filter list defers to the mode's allowsWhenEmpty rule before any item is compared.
     */
    public boolean testItemFilter(ItemStack candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }

        boolean hasFilterUpgrade = hasFilterUpgradeInstalled();
        if (!hasFilterUpgrade) {
            return true;
        }

        if (filterItems.isEmpty()) {
            return filterMode.allowsWhenEmpty();
        }

        // A new validator is built on each call so it always uses the current match mode.
        ItemFilterValidator validator = new ItemFilterValidator(matchMode);
        return validator.test(candidate, filterMode, filterItems, hasFilterUpgrade);
    }

    public boolean testFluidFilter(FluidStack candidate) {
        if (candidate == null || candidate.isEmpty()) {
            return false;
        }

        boolean hasFilterUpgrade = hasFilterUpgradeInstalled();
        if (!hasFilterUpgrade) {
            return true;
        }

        if (filterFluids.isEmpty()) {
            return filterMode.allowsWhenEmpty();
        }

        boolean matched = false;
        for (Holder<Fluid> filterFluid : filterFluids) {
            if (filterFluid == null) {
                continue;
            }
            // Fluids are compared by identity only; the candidate's amount and data do not matter.
            if (filterFluid.value() == candidate.getFluid()) {
                matched = true;
                break;
            }
        }

        // Read as (mode is WHITELIST) == matched: a whitelist passes only listed fluids and any
        // other mode passes only unlisted ones, so water listed under a non-whitelist mode gives
        // false == true, which is false.
        return filterMode == FilterMode.WHITELIST == matched;
    }
}
