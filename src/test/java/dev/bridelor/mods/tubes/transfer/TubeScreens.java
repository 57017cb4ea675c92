package dev.bridelor.mods.tubes.transfer;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket;
import dev.bridelor.mods.tubes.gui.TubeContainerScreen;
import dev.bridelor.mods.tubes.gui.component.FilterButton;
import dev.bridelor.mods.tubes.gui.component.PrioritySlider;
import dev.bridelor.mods.tubes.gui.component.RoundRobinToggle;
import dev.bridelor.mods.tubes.network.filter.FilterMode;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/** What a player does on the tube screen of one tube side, each action closing the screen after. */
final class TubeScreens {
    private TubeScreens() {
    }

    static TubeContainerScreen open(TestGame game, BlockPos tube, Direction side) {
        return (TubeContainerScreen) game.openTubeScreen(tube, side);
    }

    private static <W extends AbstractWidget> W widget(TubeContainerScreen screen, Class<W> type, int x) {
        return screen.children().stream().filter(type::isInstance).map(type::cast)
            .filter(w -> x < 0 || w.getX() == screen.getLeftPos() + x).findFirst().orElseThrow();
    }

    private static void press(TubeContainerScreen screen, AbstractWidget widget) {
        screen.click(widget.getX() + widget.getWidth() / 2.0, widget.getY() + widget.getHeight() / 2.0, 0);
    }

    /** Drags nothing: one click on the priority slider where the wanted value lies. */
    static void setPriority(TestGame game, BlockPos tube, Direction side, int priority) {
        TubeContainerScreen screen = open(game, tube, side);
        PrioritySlider slider = widget(screen, PrioritySlider.class, -1);
        screen.click(slider.getX() + 4 + priority / 100.0 * (slider.getWidth() - 8), slider.getY() + 9, 0);
        screen.onClose();
    }

    static void toggleRoundRobin(TestGame game, BlockPos tube, Direction side) {
        TubeContainerScreen screen = open(game, tube, side);
        press(screen, widget(screen, RoundRobinToggle.class, -1));
        screen.onClose();
    }

    /** Puts the upgrades in the first inventory slot and shift-clicks them into the side's slots. */
    static void installUpgrade(TestGame game, BlockPos tube, Direction side, ItemStack upgrades) {
        game.player.getInventory().setItem(9, upgrades);
        TubeContainerScreen screen = open(game, tube, side);
        Slot slot = screen.getMenu().slots.get(0);
        Minecraft.getInstance().setShiftDown(true);
        screen.click(screen.getLeftPos() + slot.x + 8, screen.getTopPos() + slot.y + 8, 0);
        Minecraft.getInstance().setShiftDown(false);
        screen.onClose();
    }

    /** Opens the filter screen with the tube screen's filter button and applies a filter as it does. */
    static void applyFilter(TestGame game, BlockPos tube, Direction side, Identifier type, FilterMode mode,
            ApplyTubeFilterPacket.MatchMode match, List<ItemStack> items, List<Identifier> fluids) {
        TubeContainerScreen screen = open(game, tube, side);
        press(screen, widget(screen, FilterButton.class, 8));
        ClientPacketDistributor.sendToServer(new ApplyTubeFilterPacket(tube, side, type, mode, match, items, fluids));
        Minecraft.getInstance().screen.onClose();
    }

    /** Presses the tube screen's crafter-template button (copy). */
    static void copyCrafterTemplate(TestGame game, BlockPos tube, Direction side) {
        TubeContainerScreen screen = open(game, tube, side);
        press(screen, widget(screen, FilterButton.class, 78));
        screen.onClose();
    }
}
