/*
 * Tests the tube configuration screen and supplies package-visible helpers that `FilterScreenTest`
 * reuses. The helpers cover fixture positions and opening the screen for a side. They read a
 * side's item config either from the server's block entity or from the client level's copy, and
 * find drawn pieces. They also click menu slots at their screen positions, run actions with shift
 * held and count a player's items. Each test builds a chest west of a tube and a crafter north of
 * it, clicks the rendered screen, and asserts on both the server and client config objects. This
 * shows each change reaching the server and being synced back.
 */
package dev.bridelor.mods.tubes.gui;

import static dev.bridelor.mods.tubes.TestGame.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.block.TubeBlockEntity;
import dev.bridelor.mods.tubes.block.TubeBlockEntity.TransferMode;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.List;
import java.util.function.Predicate;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J11: the tube screen, opened by using a tube with an empty hand, changes the side on the server. */
class TubeScreenTest {
    static final BlockPos CHEST = new BlockPos(0, 64, 0);
    static final BlockPos TUBE = CHEST.east();
    /**
     * The crafter is a block beside the tube that has no module until a test attaches one.
     */
    static final BlockPos CRAFTER = TUBE.north();

    /** A chest west of a tube with an item module on that side, and a crafter north of the tube. */
    static TestGame tubeBesideChest() {
        TestGame game = TestGame.start();
        game.place(CHEST, Blocks.CHEST);
        game.place(CRAFTER, Blocks.CRAFTER);
        game.placeTube(TUBE);
        // The chest's east face is the tube's west side, so the item module sits on that side.
        game.attach(ModItems.ITEM_MODULE.get(), CHEST, Direction.EAST);
        return game;
    }

    static AbstractContainerScreen<?> open(TestGame game, Direction side) {
        return assertInstanceOf(AbstractContainerScreen.class, game.openTubeScreen(TUBE, side));
    }

    static TubeTypeConfig config(TubeBlockEntity tube, Direction side, Identifier type) {
        return tube.getSideConfig(side).getTypeConfig(type);
    }

    static TubeTypeConfig serverItems(TestGame game, Direction side) {
        return config(game.tube(TUBE), side, ItemTransferType.ID);
    }

    static TubeTypeConfig clientItems(Direction side) {
        // Reads the client level's block entity, which holds the copy synced from the server.
        return config((TubeBlockEntity) Minecraft.getInstance().level.getBlockEntity(TUBE), side, ItemTransferType.ID);
    }

    static Drawn find(Screen screen, Predicate<Drawn> what) {
        // Takes the first match in draw order; `orElseThrow` fails the test when nothing drawn
        // matches.
        return TestGame.draw(screen).drawn().stream().filter(what).findFirst().orElseThrow();
    }

    static void clickSlot(AbstractContainerScreen<?> screen, int slot) {
        var s = screen.getMenu().slots.get(slot);
        // Slot coordinates are relative to the container's top-left corner, so `leftPos` and
        // `topPos` are added; the extra 1 lands inside the slot.
        screen.click(screen.getLeftPos() + s.x + 1, screen.getTopPos() + s.y + 1, 0);
    }

    /** Does something with shift held. */
    static void shift(Runnable action) {
        Minecraft.getInstance().setShiftDown(true);
        try {
            action.run();
        } finally {
            // Cleared in `finally` so a failing action cannot leave shift held for later clicks.
            Minecraft.getInstance().setShiftDown(false);
        }
    }

    static List<String> texts(Screen screen) {
        return TestGame.draw(screen).texts();
    }

    @Test
    void modeSliderAndRoundRobinChangeTheSideOnTheServerAndComeBack() {
        TestGame game = tubeBesideChest();
        AbstractContainerScreen<?> screen = assertInstanceOf(TubeContainerScreen.class, open(game, Direction.WEST));
        assertInstanceOf(TubeMenu.class, game.player.containerMenu);
        assertEquals(Direction.WEST, ((TubeMenu) Minecraft.getInstance().player.containerMenu).getCurrentSide());
        TubeTypeConfig server = serverItems(game, Direction.WEST);
        TubeTypeConfig client = clientItems(Direction.WEST);
        // The round-robin toggle "RR" is shown in EXTRACT mode; switching to INSERT hides it.
        assertTrue(texts(screen).containsAll(List.of("Mode", "Priority", "Priority: 50", "RR")));

        click(screen, "mode_insert.png");
        assertEquals(TransferMode.INSERT, server.mode);
        assertFalse(texts(screen).contains("RR"));
        click(screen, "mode_extract.png");
        assertEquals(TransferMode.EXTRACT, server.mode);

        Drawn bar = find(screen, d -> d.what().equals("minecraft:widget/slider"));
        Drawn handle = find(screen, d -> d.what().equals("minecraft:widget/slider_handle"));
        // Dragging the handle to the right end of the bar sets priority 100 on both server and
        // client.
        screen.drag(handle.x() + 4, handle.y() + 9, bar.x() + bar.width(), handle.y() + 9);
        assertEquals(100, server.priority);
        assertEquals(100, client.priority);
        assertTrue(texts(screen).contains("Priority: 100"));

        // The toggle's packet repeats the priority the client holds, so it must have come back.
        click(screen, "RR");
        assertTrue(server.roundRobin);
        assertTrue(client.roundRobin);
        assertEquals(100, server.priority);
    }

    @Test
    void upgradeSlotsTakeOnlyTheirUpgradeAndAModeChangeEjectsThem() {
        TestGame game = tubeBesideChest();
        game.player.getInventory().setItem(9, new ItemStack(ModItems.SPEED_UPGRADE.get(), 2));
        game.player.getInventory().setItem(10, new ItemStack(ModItems.FILTER_UPGRADE.get()));
        AbstractContainerScreen<?> screen = open(game, Direction.WEST);
        TubeTypeConfig server = serverItems(game, Direction.WEST);

        // Inventory slot 9 is menu slot 0; the upgrade slots are 36 (speed), 37 (stack), 38 (filter).
        shift(() -> clickSlot(screen, 0));
        assertEquals(2, server.getSpeedUpgradeCount());
        assertEquals(2, clientItems(Direction.WEST).getSpeedUpgradeCount());
        assertTrue(game.manager().getUpgradeManager().getAllUpgradedTubes().contains(TUBE));
        assertTrue(TestGame.draw(screen).drawn().stream().anyMatch(d -> d.what().equals("2 tubes:speed_upgrade")));

        // The filter upgrade is picked up from menu slot 1 and refused by the speed and stack
        // slots, so it stays carried until slot 38 takes it.
        clickSlot(screen, 1);
        clickSlot(screen, 36);
        clickSlot(screen, 37);
        assertTrue(game.player.containerMenu.getCarried().is(ModItems.FILTER_UPGRADE.get()));
        assertEquals(0, server.getStackUpgradeCount());
        clickSlot(screen, 38);
        assertTrue(game.player.containerMenu.getCarried().isEmpty());
        assertTrue(ItemStack.isSameItem(new ItemStack(ModItems.FILTER_UPGRADE.get()), screen.getMenu().slots.get(38).getItem()));

        // INSERT allows no speed or stack upgrades: the speed upgrades go back to the player.
        click(screen, "mode_insert.png");
        assertEquals(0, server.getSpeedUpgradeCount());
        assertEquals(0, clientItems(Direction.WEST).getSpeedUpgradeCount());
        assertFalse(game.manager().getUpgradeManager().getAllUpgradedTubes().contains(TUBE));
        // Both ejected speed upgrades are back in the player's inventory.
        assertEquals(2, count(game, ModItems.SPEED_UPGRADE.get()));
        // The filter upgrade survives the switch to INSERT.
        assertFalse(server.upgradeSlots.getResource(2).isEmpty());
        // DISABLED allows none.
        click(screen, "mode_disabled.png");
        // Switching to DISABLED ejects the filter upgrade too, so the player again holds 1.
        assertEquals(1, count(game, ModItems.FILTER_UPGRADE.get()));
        assertTrue(server.upgradeSlots.getResource(2).isEmpty());
    }

    static int count(TestGame game, Item item) {
        Container inventory = game.player.getInventory();
        int total = 0;
        // Sums every container slot of the inventory; an item held on the cursor is not counted.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            total += inventory.getItem(i).is(item) ? inventory.getItem(i).getCount() : 0;
        }
        return total;
    }

    @Test
    void sideAndModuleTabsSwitchBothMenus() {
        TestGame game = tubeBesideChest();
        // A fluid module on the same face gives the west side two types, and so two tabs.
        game.attach(ModItems.FLUID_MODULE.get(), CHEST, Direction.EAST);
        AbstractContainerScreen<?> screen = open(game, Direction.WEST);
        TubeMenu serverMenu = (TubeMenu) game.player.containerMenu;
        TubeMenu clientMenu = (TubeMenu) screen.getMenu();
        // Module tabs sort by id: the fluid module's tab comes first and is shown.
        Identifier fluid = Identifier.fromNamespaceAndPath("tubes", "fluid");
        assertEquals(fluid, clientMenu.getCurrentTypeId());
        // With the fluid tab current, the mode change lands in the fluid config.
        click(screen, "mode_insert.png");
        assertEquals(TransferMode.INSERT, config(game.tube(TUBE), Direction.WEST, fluid).mode);
        assertFalse(texts(screen).contains("RR"));

        // Clicking the unselected type tab switches both menus to the item type, and "RR" returns.
        click(screen, "tubes:tab_side_unselected");
        assertEquals(ItemTransferType.ID, clientMenu.getCurrentTypeId());
        assertEquals(ItemTransferType.ID, serverMenu.getCurrentTypeId());
        assertTrue(texts(screen).contains("RR"));

        // The crafter's side has no module: both menus move to it and stay on one known type.
        Drawn crafterTab = find(screen, d -> d.what().equals("1 minecraft:crafter"));
        screen.click(crafterTab.x() + 8, crafterTab.y() + 8, 0);
        assertTrue(texts(screen).contains("No module attached"));
        assertEquals(Direction.NORTH, serverMenu.getCurrentSide());
        assertEquals(Direction.NORTH, clientMenu.getCurrentSide());
        assertEquals(clientMenu.getCurrentTypeId(), serverMenu.getCurrentTypeId());
        // Visiting a side with no module does not add an item entry to that side's saved data.
        assertFalse(game.tube(TUBE).getSideConfig(Direction.NORTH).save(game.level.registryAccess()).contains("tubes:items"));

        // The chest icon is also drawn elsewhere; the tab is the one above the screen's top edge.
        Drawn chestTab = find(screen, d -> d.what().equals("1 minecraft:chest") && d.y() < screen.getTopPos());
        screen.click(chestTab.x() + 8, chestTab.y() + 8, 0);
        assertEquals(Direction.WEST, serverMenu.getCurrentSide());
        // Back on the west side, both menus again open on fluid, the first type by id.
        assertEquals(fluid, serverMenu.getCurrentTypeId());
        assertEquals(fluid, clientMenu.getCurrentTypeId());
    }

    @Test
    void crafterTemplateButtonCopiesAndShiftClears() {
        TestGame game = tubeBesideChest();
        // The crafter's south face is the tube's north side, so this module serves the side the
        // screen opens on.
        game.attach(ModItems.ITEM_MODULE.get(), CRAFTER, Direction.SOUTH);
        Container crafter = game.container(CRAFTER);
        crafter.setItem(0, new ItemStack(Items.IRON_INGOT, 3));
        crafter.setItem(4, new ItemStack(Items.STICK));
        AbstractContainerScreen<?> screen = open(game, Direction.NORTH);
        TubeTypeConfig server = serverItems(game, Direction.NORTH);

        // "Template" copies the crafter's 9-slot grid with each non-empty slot at count 1. Empty
        // slots stay empty, and the crafter keeps its 3 ingots. The tick lets the button relabel
        // to "Template Set".
        click(screen, "Template");
        List<ItemStack> template = server.getCrafterTemplate();
        assertEquals(9, template.size());
        assertEquals(1, template.get(0).getCount());
        assertTrue(template.get(0).is(Items.IRON_INGOT));
        assertTrue(template.get(1).isEmpty());
        assertTrue(template.get(4).is(Items.STICK));
        assertEquals(3, crafter.getItem(0).getCount());
        screen.tick();
        assertTrue(texts(screen).contains("Template Set"));

        // A shift-click on the same button empties every template slot, and after a tick the label
        // reverts.
        shift(() -> click(screen, "Template Set"));
        assertTrue(server.getCrafterTemplate().stream().allMatch(ItemStack::isEmpty));
        screen.tick();
        assertTrue(texts(screen).contains("Template"));
    }
}
