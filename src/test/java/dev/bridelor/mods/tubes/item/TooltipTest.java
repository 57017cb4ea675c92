/*
 * Checks the English text the mod shows for its creative tab and for hovered upgrade and module
 * items. The tooltip helper runs an item's own hover-text method and collects each line as a plain
 * string, so both tests compare whole lists of expected lines. The first test builds a module's
 * saved config by hand with one key missing. The second writes a full TubeTypeConfig onto a module
 * stack through TubeModule.writeTypeConfig and then rewrites it to check how the filter entry
 * count is shown.
 */
package dev.bridelor.mods.tubes.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.network.filter.FilterMode;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;
import dev.bridelor.mods.tubes.upgrade.TubeModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TooltipDisplay;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

/** J23: hovering module and upgrade items, and the creative tab, read as English text. */
class TooltipTest {
    private static List<String> tooltip(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        // The empty context and normal flag are passed through unchanged, and getString turns each
        // emitted Component into text, so the list keeps the order in which appendHoverText emits
        // lines.
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT, line -> lines.add(line.getString()), TooltipFlag.NORMAL);
        return lines;
    }

    @Test
    void theTabAndTheItemTooltipsReadAsText() {
        TestGame.start();
        CreativeModeTab tab = ModItems.TUBES_TAB.get();
        // The tab's display items are filled by buildContents, so this call must come before
        // getDisplayItems below, or the list read there would be empty.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        assertEquals("Tubes", tab.getDisplayName().getString());
        // Order matters here: the expected list is compared element by element with the tab's
        // display items.
        assertEquals(List.of("Tube", "Speed Upgrade", "Stack Upgrade", "Filter Upgrade", "Item Module", "Fluid Module", "Energy Module"),
            tab.getDisplayItems().stream().map(stack -> stack.getHoverName().getString()).toList());

        assertEquals(List.of("Type: Speed Upgrade", "Put it in a tube side's speed slot to transfer more often"),
            tooltip(new ItemStack(ModItems.SPEED_UPGRADE.get())));
        assertEquals(List.of("Type: Filter Upgrade", "Put it in a tube side's filter slot to unlock the filter"),
            tooltip(new ItemStack(ModItems.FILTER_UPGRADE.get())));
        // A module stack with no saved config at all reads as "Default settings" after its carried
        // type.
        assertEquals(List.of("Carries: Fluids", "Default settings"), tooltip(new ItemStack(ModItems.FLUID_MODULE.get())));

        // A saved config missing a key shows that key's default.
        CompoundTag config = new CompoundTag();
        config.putString("mode", "INSERT");
        CompoundTag data = new CompoundTag();
        // The config sits under TubeModule.NBT_KEY inside the stack's custom data, which is the
        // layout the tooltip reads.
        data.put(TubeModule.NBT_KEY, config);
        ItemStack module = new ItemStack(ModItems.ITEM_MODULE.get());
        module.set(DataComponents.CUSTOM_DATA, CustomData.of(data));
        // Only "mode" was saved, so Insert comes from the tag and the priority of 50 is the
        // default filled in for the missing key.
        assertEquals(List.of("Carries: Items", "Mode: Insert, Priority: 50"), tooltip(module));
    }

    @Test
    void savedUpgradesAndFiltersAreListed() {
        TestGame game = TestGame.start();
        TubeTypeConfig config = new TubeTypeConfig(ItemTransferType.ID);
        config.priority = 70;
        config.roundRobin = true;
        // Slot 0 is the speed slot and slot 2 the filter slot; the counts 2 and 1 appear in the
        // tooltip as ×2 and ×1, and the empty slot 1 is left out.
        config.upgradeSlots.set(0, ItemResource.of(ModItems.SPEED_UPGRADE.get()), 2);
        config.upgradeSlots.set(2, ItemResource.of(ModItems.FILTER_UPGRADE.get()), 1);
        config.setFilterData(FilterMode.BLACKLIST, ApplyTubeFilterPacket.MatchMode.TAG_BASED,
            List.of(new ItemStack(Items.IRON_INGOT), new ItemStack(Items.STONE), new ItemStack(Items.REDSTONE)));
        ItemStack module = new ItemStack(ModItems.ITEM_MODULE.get());
        TubeModule.writeTypeConfig(module, config, game.level.registryAccess());
        assertEquals(List.of("Carries: Items", "Mode: Both, Priority: 70", "Round robin", "Upgrades: Speed Upgrade ×2, Filter Upgrade ×1",
            "Filter: Blacklist (Tag)", "Items: 3 entries"), tooltip(module));

        // Up to ten entries are counted; more read as "many".
        config.setFilterData(FilterMode.WHITELIST, ApplyTubeFilterPacket.MatchMode.EXACT, Collections.nCopies(11, new ItemStack(Items.STONE)));
        TubeModule.writeTypeConfig(module, config, game.level.registryAccess());
        // The first four lines are unchanged by the new filter, so only the fifth and sixth lines
        // are checked; eleven entries exceed the limit of ten.
        assertEquals(List.of("Filter: Whitelist (Exact)", "Items: more than 10 entries"), tooltip(module).subList(4, 6));
    }
}
