/*
 * Builds a chest, tube, chest line and opens the tube screen for the tube's west side. From there
 * it enters `FilterScreen` through the filter button and checks what Apply (`+`) and Cancel (`x`)
 * do to that side's item filter on the server. Positions, slot clicks and rendered text come from
 * `TubeScreenTest`; `clickGhost` finds ghost slots by the texture drawn behind them. The first
 * test sets the filter through the screen and then ticks the game to watch routing obey it. The
 * second presets the filter on the server and syncs it to the client, then shows a cancelled edit
 * leaves it alone while an applied one replaces it.
 */
package dev.bridelor.mods.tubes.gui;

import static dev.bridelor.mods.tubes.TestGame.click;
import static dev.bridelor.mods.tubes.gui.TubeScreenTest.clickSlot;
import static dev.bridelor.mods.tubes.gui.TubeScreenTest.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.block.TubeTypeConfig;
import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket.MatchMode;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.network.filter.FilterMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor.Drawn;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

/** J12: the filter button opens the filter screen; Apply changes the side's filter, Cancel nothing. */
class FilterScreenTest {
    private static final BlockPos CHEST = TubeScreenTest.CHEST;
    private static final BlockPos TUBE = TubeScreenTest.TUBE;
    /**
     * The second chest, east of the tube, receives items.
     */
    private static final BlockPos OTHER = TUBE.east();

    /** Chest, tube, chest; the west side EXTRACTs, the east side INSERTs. */
    private static TestGame line() {
        TestGame game = TestGame.start();
        game.place(CHEST, Blocks.CHEST);
        game.place(OTHER, Blocks.CHEST);
        game.connect(CHEST, OTHER, ModItems.ITEM_MODULE.get());
        return game;
    }

    /** Presses the tube screen's filter button, labelled by its state. */
    private static AbstractContainerScreen<?> openFilter(Screen tubeScreen, String label) {
        click(tubeScreen, label);
        // `assertInstanceOf` returns the screen cast, failing the test if the button opened
        // anything else.
        return assertInstanceOf(FilterScreen.class, Minecraft.getInstance().screen);
    }

    private static TubeTypeConfig server(TestGame game) {
        // The west side faces `CHEST`, the extracting side whose filter these tests edit.
        return TubeScreenTest.serverItems(game, Direction.WEST);
    }

    private static void clickGhost(Screen screen, int index, int button) {
        // Ghost slots are picked by their index in draw order among pieces drawn with this
        // texture. The click lands 9 pixels in from the slot's top-left corner.
        Drawn slot = TestGame.draw(screen).drawn().stream()
            .filter(d -> d.what().equals("minecraft:textures/gui/container/generic_54.png")).toList().get(index);
        screen.click(slot.x() + 9, slot.y() + 9, button);
    }

    @Test
    void applyChangesTheSidesFilterAndRoutingFollowsIt() {
        TestGame game = line();
        game.container(CHEST).setItem(0, new ItemStack(Items.STONE, 8));
        game.container(CHEST).setItem(1, new ItemStack(Items.IRON_INGOT, 8));
        // Inventory slot 9 is menu slot 0 and slot 10 is menu slot 1 in the tube screen.
        game.player.getInventory().setItem(9, new ItemStack(ModItems.FILTER_UPGRADE.get()));
        game.player.getInventory().setItem(10, new ItemStack(Items.IRON_INGOT, 5));

        // Without a filter upgrade the button is locked; the upgrade in the third slot unlocks it.
        AbstractContainerScreen<?> tubeScreen = TubeScreenTest.open(game, Direction.WEST);
        // With no filter upgrade, the locked button opens nothing and the tube screen stays
        // current.
        click(tubeScreen, "Locked");
        assertSame(tubeScreen, Minecraft.getInstance().screen);
        // Shift-clicking menu slot 0 moves the filter upgrade into its upgrade slot. The tick lets
        // the button's label change to "Filter".
        TubeScreenTest.shift(() -> clickSlot(tubeScreen, 0));
        tubeScreen.tick();
        AbstractContainerScreen<?> screen = openFilter(tubeScreen, "Filter");
        assertInstanceOf(FilterMenu.class, game.player.containerMenu);
        assertTrue(texts(screen).containsAll(List.of("Tube Filter", "Match Mode", "Whitelist")));

        // Pick the iron up from the inventory (menu slot 1) and right-click it into a ghost slot.
        clickSlot(screen, 1);
        // A right-click places one iron ingot into the fifth ghost slot.
        clickGhost(screen, 4, 1);
        assertTrue(TestGame.draw(screen).drawn().stream().anyMatch(d -> d.what().equals("1 minecraft:iron_ingot")));
        // `=` selects exact matching and `+` applies, which closes the screen.
        click(screen, "=");
        click(screen, "+");

        assertNull(Minecraft.getInstance().screen);
        TubeTypeConfig server = server(game);
        assertEquals(FilterMode.WHITELIST, server.getFilterMode());
        assertEquals(MatchMode.EXACT, server.getMatchMode());
        assertEquals(1, server.getFilterItems().size());
        assertTrue(server.getFilterItems().getFirst().is(Items.IRON_INGOT));
        // The client copy received the applied match mode as well.
        assertEquals(MatchMode.EXACT, TubeScreenTest.clientItems(Direction.WEST).getMatchMode());
        // The ghost slot copies the item: the player still holds all 5 ingots.
        assertEquals(5, TubeScreenTest.count(game, Items.IRON_INGOT));

        game.tick(120);
        // After 120 ticks all 8 iron ingots have moved and the stone stayed, since only iron is
        // whitelisted.
        assertEquals(8, game.count(OTHER, Items.IRON_INGOT));
        assertEquals(0, game.count(OTHER, Items.STONE));
    }

    @Test
    void cancelChangesNothingAndAppliedEditsReplaceTheFilter() {
        TestGame game = line();
        // The filter upgrade is put straight into upgrade slot 2 on the server; the sync sends it
        // to the client, so the button reads "Filtered".
        server(game).upgradeSlots.set(2, ItemResource.of(ModItems.FILTER_UPGRADE.get()), 1);
        server(game).setFilterData(FilterMode.WHITELIST, MatchMode.IGNORE_NBT,
            List.of(new ItemStack(Items.IRON_INGOT), new ItemStack(Items.STONE)));
        game.tube(TUBE).syncToClients();

        AbstractContainerScreen<?> screen = openFilter(TubeScreenTest.open(game, Direction.WEST), "Filtered");
        assertTrue(TestGame.draw(screen).drawn().stream().anyMatch(d -> d.what().equals("1 minecraft:stone")));
        // These edits flip the list mode, press `#` and clear the first ghost slot. `x` then
        // discards them all.
        click(screen, "Whitelist");
        assertTrue(texts(screen).contains("Blacklist"));
        click(screen, "#");
        clickGhost(screen, 0, 3);
        click(screen, "x");
        assertNull(Minecraft.getInstance().screen);
        assertEquals(FilterMode.WHITELIST, server(game).getFilterMode());
        assertEquals(MatchMode.IGNORE_NBT, server(game).getMatchMode());
        assertEquals(2, server(game).getFilterItems().size());

        // The reopened screen shows the server's unchanged whitelist, not the cancelled edits.
        screen = openFilter(TubeScreenTest.open(game, Direction.WEST), "Filtered");
        assertTrue(texts(screen).contains("Whitelist"));
        click(screen, "Whitelist");
        // Clearing the first ghost slot drops iron, so after applying only stone remains, now as a
        // blacklist.
        clickGhost(screen, 0, 3);
        click(screen, "+");
        assertEquals(FilterMode.BLACKLIST, server(game).getFilterMode());
        assertEquals(1, server(game).getFilterItems().size());
        assertTrue(server(game).getFilterItems().getFirst().is(Items.STONE));
    }
}
