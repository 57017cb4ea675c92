/*
 * Starts a fresh game, which loads the mod once per JVM and joins a new integrated server. It then
 * reads each registry or holder directly: the block, the block entity, seven items in tab order,
 * both menus and their screens, three transfer types, the payloads, the root command and the
 * configs. A missing registration fails at the first assertion that reads it.
 */
package dev.bridelor.mods.tubes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.api.transfer.TransferTypeRegistry;
import dev.bridelor.mods.tubes.block.TubeBlock;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.config.TubesClientConfig;
import dev.bridelor.mods.tubes.config.TubesCommonConfig;
import dev.bridelor.mods.tubes.init.ModBlockEntities;
import dev.bridelor.mods.tubes.init.ModBlocks;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.init.ModMenus;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.List;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.junit.jupiter.api.Test;

/** J1: the host constructs Tubes and posts its events; everything the mod registers is in place. */
class LoadingTest {
    @Test
    void modLoadsWithEverythingRegistered() {
        // start stops any earlier game and clears the transfer-type caches before it builds a new
        // server, so state from other tests does not leak into this one.
        TestGame game = TestGame.start();

        assertInstanceOf(TubeBlock.class, BuiltInRegistries.BLOCK.getValue(Identifier.parse("tubes:tube")));
        assertInstanceOf(TubeBlockEntity.class, ModBlockEntities.TUBE.get().create(BlockPos.ZERO, ModBlocks.TUBE.get().defaultBlockState()));
        // Each item name is passed as the failure message, so a missing item is named in the
        // failure.
        for (String item : List.of("tube", "speed_upgrade", "stack_upgrade", "filter_upgrade", "item_module", "fluid_module", "energy_module")) {
            assertTrue(BuiltInRegistries.ITEM.containsKey(Identifier.fromNamespaceAndPath("tubes", item)), item);
        }

        CreativeModeTab tab = ModItems.TUBES_TAB.get();
        // The tab's contents are built before they are read, and the list below is compared in
        // order, so moving an item within the tab fails the test.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false));
        assertEquals(List.of(ModItems.TUBE.get(), ModItems.SPEED_UPGRADE.get(), ModItems.STACK_UPGRADE.get(), ModItems.FILTER_UPGRADE.get(),
                ModItems.ITEM_MODULE.get(), ModItems.FLUID_MODULE.get(), ModItems.ENERGY_MODULE.get()),
            tab.getDisplayItems().stream().map(ItemStack::getItem).toList());

        assertEquals(ModMenus.TUBE_MENU.get(), BuiltInRegistries.MENU.getValue(Identifier.parse("tubes:tube")));
        assertEquals(ModMenus.FILTER_MENU.get(), BuiltInRegistries.MENU.getValue(Identifier.parse("tubes:filter")));
        assertTrue(MenuScreens.hasScreen(ModMenus.TUBE_MENU.get()) && MenuScreens.hasScreen(ModMenus.FILTER_MENU.get()));

        // Sorting makes the check independent of the registry's map order, and exactly these three
        // identifiers must be present.
        assertEquals(List.of("tubes:energy", "tubes:fluid", "tubes:item"),
            TransferTypeRegistry.getAll().keySet().stream().map(Identifier::toString).sorted().toList());
        assertThrows(IllegalStateException.class, () -> TransferTypeRegistry.register(ItemTransferType.INSTANCE));

        // Exactly seven payload types use the tubes namespace, so adding or dropping a packet
        // changes this count.
        assertEquals(7, PayloadRegistrar.registrations().keySet().stream().filter(id -> id.getNamespace().equals("tubes")).count());
        assertTrue(game.server.getCommands().getDispatcher().getRoot().getChild("tubes") != null);
        assertTrue(TubesCommonConfig.SPEC.isLoaded() && TubesClientConfig.SPEC.isLoaded());
    }
}
