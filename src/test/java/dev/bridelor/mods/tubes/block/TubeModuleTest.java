/*
 * Drives a player through two scenarios on tubes beside two chests. The first attaches an item
 * module by chest A and sets EXTRACT, priority 80 and round robin on the tube screen. It then adds
 * two speed upgrades, sneak-detaches, and attaches the returned module by chest B, whose side
 * takes on the same settings. The second checks the refusal messages and that creative mode keeps
 * the held stack. Helpers read tooltips, the newest overlay message and the first widget of a
 * given type.
 */
package dev.bridelor.mods.tubes.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.gui.component.PrioritySlider;
import dev.bridelor.mods.tubes.gui.component.RoundRobinToggle;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

/** J3: modules attach on a side facing a storage, detach with their upgrades, and keep their settings. */
class TubeModuleTest {
    private static final BlockPos CHEST_A = new BlockPos(0, 64, 0);
    /**
     * Four blocks south of chest A, so the two tubes at x 1 are not adjacent and stay separate.
     */
    private static final BlockPos CHEST_B = new BlockPos(0, 64, 4);

    /** Two chests, each with a tube to its east. */
    private static TestGame twoChestsWithTubes() {
        TestGame game = TestGame.start();
        game.place(CHEST_A, Blocks.CHEST);
        game.place(CHEST_B, Blocks.CHEST);
        game.placeTube(CHEST_A.east());
        game.placeTube(CHEST_B.east());
        return game;
    }

    private static List<String> tooltip(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
            line -> lines.add(line.getString()), TooltipFlag.NORMAL);
        return lines;
    }

    /**
     * Throws when no overlay message has been sent, since index -1 is out of range.
     */
    private static String lastOverlay(TestGame game) {
        List<Component> messages = game.player.getOverlayMessages();
        return messages.get(messages.size() - 1).getString();
    }

    /**
     * orElseThrow fails the test when the screen has no widget of that class.
     */
    private static <W extends AbstractWidget> W widget(Screen screen, Class<W> type) {
        return screen.children().stream().filter(type::isInstance).map(type::cast).findFirst().orElseThrow();
    }

    @Test
    void aModuleCarriesItsSettingsToAnotherTube() {
        TestGame game = twoChestsWithTubes();
        assertEquals(List.of("Carries: Items", "Default settings"), tooltip(new ItemStack(ModItems.ITEM_MODULE.get())));

        // Using the module on chest A's east face attaches it to the west side of the tube there,
        // which faces the chest, and takes it from the survival hand.
        game.attach(ModItems.ITEM_MODULE.get(), CHEST_A, Direction.EAST);
        assertEquals("Attached item module to west side", lastOverlay(game));
        assertTrue(game.player.getMainHandItem().isEmpty());

        // On the tube screen: EXTRACT, the priority slider to 80, round robin on.
        game.setMode(CHEST_A.east(), Direction.WEST, "extract");
        game.use(CHEST_A.east(), Direction.WEST);
        Screen screen = Minecraft.getInstance().screen;
        PrioritySlider slider = widget(screen, PrioritySlider.class);
        // The track is taken to start 4 px in and to span the width less 8, so 0.8 along it gives
        // priority 80. For a width of 108 that is 84 px from the slider's left edge.
        screen.click(slider.getX() + 4 + 0.8 * (slider.getWidth() - 8), slider.getY() + 1, 0);
        RoundRobinToggle toggle = widget(screen, RoundRobinToggle.class);
        screen.click(toggle.getX() + 1, toggle.getY() + 1, 0);
        screen.onClose();
        // Two speed upgrades go straight into the item type's first upgrade slot, bypassing the
        // screen, so the detach can be seen returning them.
        game.tube(CHEST_A.east()).getSideConfig(Direction.WEST).getTypeConfig(ItemTransferType.ID)
            .upgradeSlots.set(0, ItemResource.of(ModItems.SPEED_UPGRADE.get()), 2);

        // Sneak-use with an empty hand hands back the module and its upgrades; the side resets.
        game.player.setShiftKeyDown(true);
        // Shift with an empty hand makes useWithoutItem move the side's module and its upgrades
        // into the inventory. Shift is released afterwards so later uses open the screen.
        game.use(CHEST_A.east(), Direction.WEST);
        game.player.setShiftKeyDown(false);
        TubeTypeConfig left = game.tube(CHEST_A.east()).getSideConfig(Direction.WEST).getTypeConfig(ItemTransferType.ID);
        assertEquals(TubeBlockEntity.TransferMode.BOTH, left.mode);
        assertFalse(game.tube(CHEST_A.east()).hasAnyModule(Direction.WEST));
        Inventory inventory = game.player.getInventory();
        assertEquals(2, inventory.countItem(ModItems.SPEED_UPGRADE.get()));
        // Keeps the last slot that holds a module; that stack carries the settings the tooltip
        // below reads.
        ItemStack module = ItemStack.EMPTY;
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            if (inventory.getItem(i).is(ModItems.ITEM_MODULE.get())) {
                module = inventory.getItem(i);
            }
        }
        assertEquals(List.of("Carries: Items", "Mode: Extract, Priority: 80", "Round robin"), tooltip(module));

        game.hold(module);
        game.use(CHEST_B, Direction.EAST);
        TubeTypeConfig there = game.tube(CHEST_B.east()).getSideConfig(Direction.WEST).getTypeConfig(ItemTransferType.ID);
        assertEquals(TubeBlockEntity.TransferMode.EXTRACT, there.mode);
        assertEquals(80, there.priority);
        assertTrue(there.roundRobin);
    }

    @Test
    void attachingIsRefusedWithoutEndpointOrTwiceAndCreativeKeepsTheStack() {
        TestGame game = twoChestsWithTubes();
        game.hold(new ItemStack(ModItems.ITEM_MODULE.get()));
        // The tube's top side faces no storage, so the attach is refused and the single module
        // stays in hand.
        game.use(CHEST_A.east(), Direction.UP);
        assertEquals("No storage on that side to attach a module to", lastOverlay(game));
        assertEquals(1, game.player.getMainHandItem().getCount());

        // With instabuild set, attaching no longer uses up the held module.
        game.player.getAbilities().instabuild = true;
        game.use(CHEST_A, Direction.EAST);
        assertEquals("Attached item module to west side", lastOverlay(game));
        assertEquals(1, game.player.getMainHandItem().getCount());

        game.use(CHEST_A, Direction.EAST);
        assertEquals("A module of that type is already attached on that side", lastOverlay(game));
    }
}
