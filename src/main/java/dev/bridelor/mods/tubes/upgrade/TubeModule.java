/*
 * An item that attaches itself to one side of a tube block entity when used on that tube or on a
 * block next to one. The side comes from a direction between the two blocks, or else from where
 * the hit point falls in a 16-unit grid of the block. Attaching runs only on the server, takes one
 * item from players who are not in creative mode, and reports the outcome as an overlay message. A
 * TubeTypeConfig can be stored on the stack under NBT_KEY inside its custom data component. The
 * tooltip reads that stored compound back, summing up mode, priority, upgrade slots and filters,
 * and shows a default-config line when nothing is stored.
 */
package dev.bridelor.mods.tubes.upgrade;

import dev.bridelor.mods.tubes.api.transfer.TransferType;
import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.config.TubesConfig;
import dev.bridelor.mods.tubes.util.TubeConnectionUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;

/**
 * Transfer module for tubes - an item that is attached to the clicked side of a tube
 * and carries the module's transfer type.
 */
public class TubeModule extends Item {
    /**
     * Key of the compound inside the stack's custom data that holds the saved type config;
     * readTypeConfig, writeTypeConfig and the tooltip all use this same key.
     */
    public static final String NBT_KEY = "tubes:module_config";
    /**
     * Transfer type id fixed per item instance; the tooltip resolves it through
     * TransferTypeRegistry, and the attach message shows its path.
     */
    private final Identifier transferTypeId;

    public TubeModule(Identifier transferTypeId, Properties properties) {
        // Modules never stack, so the shrink(1) in consumeItemIfNeeded empties the held stack.
        super(properties.stacksTo(1));
        this.transferTypeId = transferTypeId;
    }

    @Override
    @NotNull
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockPos tubePos = pos;
        // pos stays the clicked block while tubePos follows whichever tube is used, so the
        // direction between the two can be computed below.
        BlockEntity be = level.getBlockEntity(pos);

        if (!(be instanceof TubeBlockEntity)) {
            BlockPos adjacentTube = TubeConnectionUtil.findAdjacentTube(level, pos);
            if (adjacentTube != null) {
                tubePos = adjacentTube;
                be = level.getBlockEntity(adjacentTube);
            }
        }

        if (be instanceof TubeBlockEntity tubeEntity) {
            Direction clickedSide = determineClickedSide(context);
            // Any non-null direction from tubePos to the clicked pos replaces the side worked out
            // from the hit point.
            Direction endpointSide = TubeConnectionUtil.getDirectionBetween(tubePos, pos);
            if (endpointSide != null) {
                clickedSide = endpointSide;
            }

            // Attachment and messages happen on the server only. Both sides return CONSUME, so the
            // click counts as handled and the default Item path is not taken.
            if (!level.isClientSide()) {
                handleAttach(context, tubeEntity, clickedSide);
            }
            return InteractionResult.CONSUME;
        }

        // Reached when neither the clicked block nor a neighbour found by findAdjacentTube is a
        // tube.
        return super.useOn(context);
    }

    private void handleAttach(UseOnContext context, TubeBlockEntity tubeEntity, Direction clickedSide) {
        ItemStack stack = context.getItemInHand();

        // attachModule is handed the held stack itself; the item is taken from the player only
        // afterwards, and only on SUCCESS.
        TubeBlockEntity.AttachResult result = tubeEntity.attachModule(clickedSide, stack);

        switch (result) {
            case SUCCESS -> {
                consumeItemIfNeeded(context, stack);
                // The arguments are the id path and the side name; for example, id tubes:item
                // attached on the north side gives "item" and "north".
                sendPlayerMessage(context, "message.tubes.module.attached", transferTypeId.getPath(), clickedSide.getName());
            }
            case NO_ENDPOINT -> sendPlayerMessage(context, "message.tubes.module.no_endpoint");
            case ALREADY_ATTACHED -> sendPlayerMessage(context, "message.tubes.module.already_attached");
            // Any other result sends no message and leaves the item in hand.
            default -> {
            }
        }
    }

    private void consumeItemIfNeeded(UseOnContext context, ItemStack stack) {
        // Creative players and uses with no player keep the item.
        if (context.getPlayer() != null && !context.getPlayer().getAbilities().instabuild) {
            stack.shrink(1);
        }
    }

    private void sendPlayerMessage(UseOnContext context, String key, Object... args) {
        if (context.getPlayer() != null) {
            context.getPlayer().sendOverlayMessage(Component.translatable(key, args));
        }
    }

    /**
     * Determine which side of the tube was clicked based on hit vector.
     * Simpler approach: divide tube block into 6 regions (top/bottom/north/south/west/east)
     */
    private Direction determineClickedSide(UseOnContext context) {
        // The hit point is scaled to a 0–16 grid. A side is returned only when exactly one axis
        // lies outside [4, 12] and the other two lie inside, meaning the hit landed on an arm of
        // the tube. Because each test requires the other two axes to be in range, at most one test
        // can pass for a point. Example: relative hit (0.5, 0.9, 0.5) becomes (8, 14.4, 8), so y >
        // 12 gives UP.
        BlockPos pos = context.getClickedPos();
        Vec3 hitVec = context.getClickLocation();

        // Get position relative to block origin (0.0 to 1.0 range)
        Vec3 relativeHit = hitVec.subtract(pos.getX(), pos.getY(), pos.getZ());

        // Convert to 0-16 range (core is 4-12 in each axis)
        double x = relativeHit.x * 16.0;
        double y = relativeHit.y * 16.0;
        double z = relativeHit.z * 16.0;

        // Tube core is 8x8x8 centered at center: range [4, 12] in each axis
        double HUB_MIN = 4.0;
        double HUB_MAX = 12.0;

        // Check which side was hit based on which axis is outside the core range
        // Priority: y > z > x (for top/bottom > north/south > east/west)

        // Check top/bottom (Y axis)
        if (y < HUB_MIN && x >= HUB_MIN && x <= HUB_MAX && z >= HUB_MIN && z <= HUB_MAX) {
            return Direction.DOWN;
        }
        if (y > HUB_MAX && x >= HUB_MIN && x <= HUB_MAX && z >= HUB_MIN && z <= HUB_MAX) {
            return Direction.UP;
        }

        // Check north/south (Z axis)
        if (z < HUB_MIN && x >= HUB_MIN && x <= HUB_MAX && y >= HUB_MIN && y <= HUB_MAX) {
            return Direction.NORTH;
        }
        if (z > HUB_MAX && x >= HUB_MIN && x <= HUB_MAX && y >= HUB_MIN && y <= HUB_MAX) {
            return Direction.SOUTH;
        }

        // Check east/west (X axis)
        if (x < HUB_MIN && y >= HUB_MIN && y <= HUB_MAX && z >= HUB_MIN && z <= HUB_MAX) {
            return Direction.WEST;
        }
        if (x > HUB_MAX && y >= HUB_MIN && y <= HUB_MAX && z >= HUB_MIN && z <= HUB_MAX) {
            return Direction.EAST;
        }

        // Fallback to clicked face if we're in the hub
        return context.getClickedFace();
    }

    public Identifier getTransferTypeId() {
        return transferTypeId;
    }

    /**
     * Returns null for any stack whose item is not a TubeModule; readTypeConfig turns that null
     * into a default id.
     */
    public static Identifier getTransferTypeId(ItemStack stack) {
        if (stack.getItem() instanceof TubeModule module) {
            return module.getTransferTypeId();
        }
        return null;
    }

    public Optional<TransferType<?>> getTransferType() {
        // Empty when the id is not registered; the tooltip then shows the raw id instead.
        return TransferTypeRegistry.get(transferTypeId);
    }

    /**
     * Get the custom data compound tag from the stack's component map.
     */
    private static CompoundTag getCustomData(ItemStack stack) {
        // writeTypeConfig changes this tag and stores it back through setCustomData, so other keys
        // in the custom data survive.
        CustomData customData = stack.get(DataComponents.CUSTOM_DATA);
        if (customData != null) {
            return customData.copyTag();
        }
        // A stack without the component yields an empty tag, so every lookup falls through to its
        // default.
        return new CompoundTag();
    }

    /**
     * Set the custom data compound tag in the stack's component map.
     */
    private static void setCustomData(ItemStack stack, CompoundTag tag) {
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
    }

    /**
     * Read the type configuration from a module item stack.
     * Returns a default config for the module's transfer type when the stack carries none.
     */
    public static TubeTypeConfig readTypeConfig(ItemStack stack, HolderLookup.Provider registries) {
        Identifier typeId = getTransferTypeId(stack);
        if (typeId == null) {
            // Non-module stacks get a config built for tubes:item.
            typeId = Identifier.fromNamespaceAndPath("tubes", "item");
        }

        TubeTypeConfig config = new TubeTypeConfig(typeId);
        CompoundTag tag = getCustomData(stack);
        var configTag = tag.getCompoundOrEmpty(NBT_KEY);
        // An empty or missing compound leaves the config exactly as the TubeTypeConfig(typeId)
        // constructor made it.
        if (!configTag.isEmpty()) {
            config.load(configTag, registries);
        }

        return config;
    }

    /**
     * Write the type configuration to a module item stack, under NBT_KEY.
     */
    public static void writeTypeConfig(ItemStack stack, TubeTypeConfig config, HolderLookup.Provider registries) {
        CompoundTag tag = getCustomData(stack);
        // Replaces only the NBT_KEY entry and leaves other custom data keys in place.
        tag.put(NBT_KEY, config.save(registries));
        setCustomData(stack, tag);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, TooltipDisplay tooltipDisplay, Consumer<Component> tooltip,
                               TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltipDisplay, tooltip, flag);
        
        // Get transfer type name (translated)
        Optional<TransferType<?>> typeOpt = getTransferType();
        // Uses the type's translation key when it is registered, otherwise the literal id string.
        Component typeName = typeOpt
            .map(t -> Component.translatable(t.getGuiInfo().translationKey()))
            .orElse(Component.literal(transferTypeId.toString()));
        
        tooltip.accept(Component.translatable("tooltip.tubes.module.transfer_type", typeName)
            .withStyle(ChatFormatting.GRAY));

        // Show saved config if present, otherwise default config
        CompoundTag tag = getCustomData(stack);
        CompoundTag configTag = tag.getCompoundOrEmpty(NBT_KEY);
        // A missing key and an empty compound both lead to the default-config line.
        if (!configTag.isEmpty()) {
            appendConfigTooltip(tooltip, configTag);
        } else {
            tooltip.accept(Component.translatable("tooltip.tubes.module.default_config")
                .withStyle(ChatFormatting.DARK_GRAY));
        }
    }
    
    /**
     * Append config tooltip lines based on saved configuration.
     * Shows mode, priority, upgrades, and filter settings in translatable format.
     */
    private void appendConfigTooltip(Consumer<Component> tooltip, CompoundTag configTag) {
        // Parse basic settings
        appendModeAndPriorityTooltip(tooltip, configTag);
        
        // Parse upgrades
        appendUpgradeTooltip(tooltip, configTag);
        
        // Parse filters
        appendFilterTooltip(tooltip, configTag);
    }
    
    /**
     * Add mode and priority info to tooltip.
     */
    private void appendModeAndPriorityTooltip(Consumer<Component> tooltip, CompoundTag configTag) {
        // Missing keys fall back to the defaults: BOTH, priority 50 and no round robin.
        String mode = configTag.getString("mode").orElse("BOTH");
        int priority = configTag.getIntOr("priority", TubesConfig.DEFAULT_PRIORITY);
        boolean roundRobin = configTag.getBooleanOr("roundRobin", false);
        
        // Translate mode name
        Component modeName = getTranslatableMode(mode);
        // Mode and priority share one line; round robin adds a separate line only when it is true.
        tooltip.accept(Component.translatable("tooltip.tubes.module.mode_priority", 
                modeName, priority)
            .withStyle(ChatFormatting.YELLOW));
        
        if (roundRobin) {
            tooltip.accept(Component.translatable("tooltip.tubes.module.round_robin")
                .withStyle(ChatFormatting.AQUA));
        }
    }
    
    /**
     * Add upgrade info to tooltip.
     */
    private void appendUpgradeTooltip(Consumer<Component> tooltip, CompoundTag configTag) {
        // Slot layout: "Size" holds the slot count, and "Item<i>" compounds hold counts. The slot
        // index alone decides the upgrade kind: 0 is speed, 1 is stack and 2 is filter, and later
        // slots are ignored. Example: Size 3, Item0 count 2, Item2 count 1 gives "<speed> ×2,
        // <filter> ×1".
        CompoundTag upgradesTag = configTag.getCompoundOrEmpty("upgrades");
        if (upgradesTag == null) {
            return;
        }

        // A missing Size reads as 0, so the loop never runs and no upgrade line appears.
        int slots = upgradesTag.getIntOr("Size", 0);
        List<String> upgradeStrs = new ArrayList<>();

        for (int i = 0; i < slots; i++) {
            String slotKey = "Item" + i;
            CompoundTag itemTag = upgradesTag.getCompoundOrEmpty(slotKey);
            if (itemTag != null) {
                // Tries lowercase "count" first, then "Count", then 0; zero or negative counts are
                // skipped.
                int count = itemTag.getIntOr("count", itemTag.getIntOr("Count", 0));
                if (count > 0) {
                    UpgradeType checkedType = switch (i) {
                        case 0 -> UpgradeType.SPEED;
                        case 1 -> UpgradeType.STACK;
                        case 2 -> UpgradeType.FILTER;
                        default -> null;
                    };

                    if (checkedType != null) {
                        upgradeStrs.add(checkedType.getDisplayName().getString() + " ×" + count);
                    }
                }
            }
        }

        // The upgrades line appears only when at least one of the first three slots has a positive
        // count.
        if (!upgradeStrs.isEmpty()) {
            tooltip.accept(Component.translatable("tooltip.tubes.module.upgrades", String.join(", ", upgradeStrs))
                .withStyle(ChatFormatting.GREEN));
        }
    }
    
    /**
     * Add filter info to tooltip.
     */
    private void appendFilterTooltip(Consumer<Component> tooltip, CompoundTag configTag) {
        // Missing keys default to WHITELIST and IGNORE_NBT, but the mode line is only shown when
        // there are filter entries.
        String filterMode = configTag.getString("filterMode").orElse("WHITELIST");
        String matchMode = configTag.getString("matchMode").orElse("IGNORE_NBT");
        
        // Count filter items and fluids
        ListTag itemsList = configTag.getListOrEmpty("filterItems");
        ListTag fluidsList = configTag.getListOrEmpty("filterFluids");
        
        int itemCount = itemsList.size();
        int fluidCount = fluidsList.size();
        
        // With no item or fluid entries, no filter lines are added at all.
        if (itemCount > 0 || fluidCount > 0) {
            // Translate filter mode and match mode
            Component filterModeTranslated = getTranslatableFilterMode(filterMode);
            Component matchModeTranslated = getTranslatableMatchMode(matchMode);
            
            tooltip.accept(Component.translatable("tooltip.tubes.module.filter", 
                    filterModeTranslated, matchModeTranslated)
                .withStyle(ChatFormatting.LIGHT_PURPLE));
            
            // Show item/fluid counts
            if (itemCount > 0) {
                Component itemStr = getEntryCountComponent(itemCount);
                tooltip.accept(Component.translatable("tooltip.tubes.module.filter.items", itemStr)
                    .withStyle(ChatFormatting.GRAY));
            }
            if (fluidCount > 0) {
                Component fluidStr = getEntryCountComponent(fluidCount);
                tooltip.accept(Component.translatable("tooltip.tubes.module.filter.fluids", fluidStr)
                    .withStyle(ChatFormatting.GRAY));
            }
        }
    }
    
    /**
     * Get a translatable count string for filter entries.
     */
    private Component getEntryCountComponent(int count) {
        // More than 10 entries shows the numberless "many" text: 11 gives entries_many, while 10
        // gives entries with 10.
        return count > 10 ?
            Component.translatable("tooltip.tubes.module.filter.entries_many") :
            Component.translatable("tooltip.tubes.module.filter.entries", count);
    }
    
    /**
     * Convert mode string to translatable component.
     */
    private Component getTranslatableMode(String mode) {
        // Each explicit case gives the same key that the default branch would build; unknown names
        // still follow the pattern, for example "PULL" becomes tooltip.tubes.mode.pull.
        String key = switch (mode) {
            case "EXTRACT" -> "tooltip.tubes.mode.extract";
            case "INSERT" -> "tooltip.tubes.mode.insert";
            case "BOTH" -> "tooltip.tubes.mode.both";
            case "DISABLED" -> "tooltip.tubes.mode.disabled";
            default -> "tooltip.tubes.mode." + mode.toLowerCase();
        };
        
        return Component.translatable(key);
    }
    
    /**
     * Convert filter mode string to translatable component.
     */
    private Component getTranslatableFilterMode(String mode) {
        // Same pattern as the mode keys; an unlisted name such as "ALLOW" becomes
        // tooltip.tubes.filter_mode.allow.
        String key = switch (mode) {
            case "WHITELIST" -> "tooltip.tubes.filter_mode.whitelist";
            case "BLACKLIST" -> "tooltip.tubes.filter_mode.blacklist";
            default -> "tooltip.tubes.filter_mode." + mode.toLowerCase();
        };
        
        return Component.translatable(key);
    }
    
    /**
     * Convert match mode string to translatable component.
     */
    private Component getTranslatableMatchMode(String mode) {
        // Same pattern again; "IGNORE_DAMAGE" and the default branch both produce
        // tooltip.tubes.match_mode.ignore_damage.
        String key = switch (mode) {
            case "EXACT" -> "tooltip.tubes.match_mode.exact";
            case "IGNORE_DAMAGE" -> "tooltip.tubes.match_mode.ignore_damage";
            case "IGNORE_NBT" -> "tooltip.tubes.match_mode.ignore_nbt";
            case "MOD" -> "tooltip.tubes.match_mode.mod";
            case "TAG" -> "tooltip.tubes.match_mode.tag";
            default -> "tooltip.tubes.match_mode." + mode.toLowerCase();
        };
        
        return Component.translatable(key);
    }
}
