/*
 * Registers the mod's items and its creative tab in the "tubes" namespace: the tube's block item,
 * three upgrade items each holding an UpgradeType, and three module items each holding a transfer
 * type id. Every item factory receives its registry name and stores it as the item id in its
 * Properties before the item is built. The creative tab lists the tube first, then the upgrades,
 * then the modules, in the order the helper methods add them.
 */
package dev.bridelor.mods.tubes.init;

import dev.bridelor.mods.tubes.transfer.types.EnergyTransferType;
import dev.bridelor.mods.tubes.transfer.types.FluidTransferType;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;
import dev.bridelor.mods.tubes.upgrade.TubeModule;
import dev.bridelor.mods.tubes.upgrade.UpgradeItem;
import dev.bridelor.mods.tubes.upgrade.UpgradeType;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class ModItems
{
    /**
     * Items and creative tabs need separate deferred registers because they belong to different
     * registries.
     */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(Registries.ITEM, "tubes");
    public static final DeferredRegister<CreativeModeTab> CREATIVE_TABS = DeferredRegister.create(Registries.CREATIVE_MODE_TAB, "tubes");

    /**
     * This form of register passes the registry name into the factory, so the ResourceKey matches
     * the name the item is registered under.
     */
    public static final DeferredHolder<Item, BlockItem> TUBE = ITEMS.register("tube",
        registryName -> new BlockItem(ModBlocks.TUBE.get(), new Item.Properties().setId(ResourceKey.create(Registries.ITEM, registryName))));

    public static final DeferredHolder<Item, UpgradeItem> SPEED_UPGRADE = ITEMS.register("speed_upgrade",
        registryName -> new UpgradeItem(UpgradeType.SPEED, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, registryName))));

    public static final DeferredHolder<Item, UpgradeItem> STACK_UPGRADE = ITEMS.register("stack_upgrade",
        registryName -> new UpgradeItem(UpgradeType.STACK, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, registryName))));

    public static final DeferredHolder<Item, UpgradeItem> FILTER_UPGRADE = ITEMS.register("filter_upgrade",
        registryName -> new UpgradeItem(UpgradeType.FILTER, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, registryName))));

    /**
     * Each module differs only by the transfer type id it carries: item, fluid or energy.
     */
    public static final DeferredHolder<Item, TubeModule> ITEM_MODULE = ITEMS.register("item_module",
        registryName -> new TubeModule(ItemTransferType.ID, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, registryName))));

    public static final DeferredHolder<Item, TubeModule> FLUID_MODULE = ITEMS.register("fluid_module",
        registryName -> new TubeModule(FluidTransferType.ID, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, registryName))));

    public static final DeferredHolder<Item, TubeModule> ENERGY_MODULE = ITEMS.register("energy_module",
        registryName -> new TubeModule(EnergyTransferType.ID, new Item.Properties().setId(ResourceKey.create(Registries.ITEM, registryName))));

    /**
     * The title is a translation key, and the icon supplier builds a fresh tube stack each time it
     * is asked.
     */
    public static final DeferredHolder<CreativeModeTab, CreativeModeTab> TUBES_TAB = CREATIVE_TABS.register("tubes_tab",
        () -> CreativeModeTab.builder()
            .title(Component.translatable("itemGroup.tubes"))
            .icon(() -> new ItemStack(TUBE.get()))
            .displayItems((parameters, output) -> {
                output.accept(TUBE.get());
                addUpgrades(output);
                addModules(output);
            })
            .build());

    /**
     * These three upgrade items are added in speed, stack, filter order.
     */
    private static void addUpgrades(CreativeModeTab.Output output)
    {
        output.accept(SPEED_UPGRADE.get());
        output.accept(STACK_UPGRADE.get());
        output.accept(FILTER_UPGRADE.get());
    }

    /**
     * These three modules are added in item, fluid, energy order.
     */
    private static void addModules(CreativeModeTab.Output output)
    {
        output.accept(ITEM_MODULE.get());
        output.accept(FLUID_MODULE.get());
        output.accept(ENERGY_MODULE.get());
    }
}
