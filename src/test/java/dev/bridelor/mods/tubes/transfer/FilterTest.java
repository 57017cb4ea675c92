/*
 * Exercises item and fluid filtering on a single tube between two containers. The line helper
 * builds chest A, the tube and chest B, and connects them with an item module. The arrived helper
 * then installs a filter upgrade and applies a filter on one side of the tube, runs 200 ticks and
 * describes B's contents. The marked helper makes iron ingots that differ from plain ones only by
 * custom data, which lets the tests tell the match modes apart. The fluid test swaps the chests
 * for tanks and filters by fluid identifier instead of by item stack.
 */
package dev.bridelor.mods.tubes.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.gui.ApplyTubeFilterPacket.MatchMode;
import dev.bridelor.mods.tubes.init.ModItems;
import dev.bridelor.mods.tubes.network.filter.FilterMode;
import dev.bridelor.mods.tubes.transfer.types.FluidTransferType;
import dev.bridelor.mods.tubes.transfer.types.ItemTransferType;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.standin.FluidTankBlockEntity;
import net.minecraft.world.level.block.standin.StandInMachines;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;

import org.junit.jupiter.api.Test;

/** J8: a filter upgrade in a side's third slot, and the filter applied there, decide what moves. */
class FilterTest {
    /**
     * A, TUBE and B lie in a row along x, so the tube's west side faces A (the source) and its
     * east side faces B.
     */
    private static final BlockPos A = new BlockPos(0, 64, 0);
    private static final BlockPos TUBE = A.east();
    private static final BlockPos B = TUBE.east();

    /** Chest A holding the stacks from slot 0 on, one tube, empty chest B; A's side EXTRACT, B's INSERT. */
    private static TestGame line(ItemStack... stacks) {
        TestGame game = TestGame.start();
        game.place(A, Blocks.CHEST);
        game.place(B, Blocks.CHEST);
        for (int i = 0; i < stacks.length; i++) {
            // Stacks fill A's slots from 0 in the order given; the tests rely on that order, for
            // example to put a blocked item in slot 0.
            game.container(A).setItem(i, stacks[i]);
        }
        game.connect(A, B, ModItems.ITEM_MODULE.get());
        return game;
    }

    /** Filters a side of the tube, runs, and lists what reached B slot by slot (* = marked). */
    private static String arrived(TestGame game, Direction side, FilterMode mode, MatchMode match, ItemStack filter) {
        // The upgrade goes into the side first, then the filter is applied to that same side for
        // the item type; the last argument is the fluid list, left empty here.
        TubeScreens.installUpgrade(game, TUBE, side, new ItemStack(ModItems.FILTER_UPGRADE.get()));
        TubeScreens.applyFilter(game, TUBE, side, ItemTransferType.ID, mode, match, List.of(filter), List.of());
        game.tick(200);
        Container b = game.container(B);
        // B's slots are read in order and empty ones skipped. ItemStack's text form is "count id",
        // with * added when the stack carries custom data; for example, three marked ingots read
        // as "3 minecraft:iron_ingot*".
        return IntStream.range(0, b.getContainerSize()).mapToObj(b::getItem).filter(s -> !s.isEmpty())
            .map(s -> s + (s.get(DataComponents.CUSTOM_DATA) != null ? "*" : "")).collect(Collectors.joining(", "));
    }

    private static ItemStack marked(int count) {
        ItemStack stack = new ItemStack(Items.IRON_INGOT, count);
        CompoundTag tag = new CompoundTag();
        // Any custom data marks the stack; only its presence is checked in arrived.
        tag.putString("mark", "a");
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return stack;
    }

    @Test
    void aWhitelistedItemBehindAnotherInSlotZeroMoves() {
        // Stone sits in slot 0 and is not whitelisted, yet the iron behind it in slot 1 still
        // moves, and both stone stay in A.
        TestGame game = line(new ItemStack(Items.STONE, 2), new ItemStack(Items.IRON_INGOT, 3));
        assertEquals("3 minecraft:iron_ingot",
            arrived(game, Direction.EAST, FilterMode.WHITELIST, MatchMode.IGNORE_NBT, new ItemStack(Items.IRON_INGOT)));
        assertEquals(2, game.count(A, Items.STONE));
    }

    @Test
    void blacklistAndEveryMatchModeOnTheSource() {
        // Each line gets its own copy, since a stack placed in a container can be changed there.
        ItemStack stone = new ItemStack(Items.STONE, 2);
        // A blacklist on the source side holds back only the stone; iron and gold arrive in A's
        // slot order.
        assertEquals("3 minecraft:iron_ingot, 1 minecraft:gold_ingot",
            arrived(line(stone.copy(), new ItemStack(Items.IRON_INGOT, 3), new ItemStack(Items.GOLD_INGOT, 1)),
                Direction.WEST, FilterMode.BLACKLIST, MatchMode.IGNORE_NBT, new ItemStack(Items.STONE)));
        // Iron and gold ingots share the c:ingots tag; nuggets do not.
        assertEquals("3 minecraft:iron_ingot",
            arrived(line(stone.copy(), new ItemStack(Items.IRON_INGOT, 3), new ItemStack(Items.GOLD_NUGGET, 1)),
                Direction.WEST, FilterMode.WHITELIST, MatchMode.TAG_BASED, new ItemStack(Items.GOLD_INGOT)));
        // EXACT compares custom data too, so the plain iron in slot 0 stays behind and only the
        // marked stack moves; the filter's count of 1 does not stop the stack of 3.
        assertEquals("3 minecraft:iron_ingot*",
            arrived(line(new ItemStack(Items.IRON_INGOT, 2), marked(3)),
                Direction.WEST, FilterMode.WHITELIST, MatchMode.EXACT, marked(1)));
        // Both of these modes compare only the item, so plain and marked iron both match the
        // marked filter and the stone does not. In B they land in separate slots because their
        // custom data differs.
        for (MatchMode itemOnly : List.of(MatchMode.IGNORE_NBT, MatchMode.IGNORE_DAMAGE)) {
            assertEquals("2 minecraft:iron_ingot, 3 minecraft:iron_ingot*",
                arrived(line(new ItemStack(Items.IRON_INGOT, 2), marked(3), stone.copy()),
                    Direction.WEST, FilterMode.WHITELIST, itemOnly, marked(1)));
        }
    }

    @Test
    void aFluidFilterInTheSideConfigActsTheSame() {
        TestGame game = TestGame.start();
        game.place(A, StandInMachines.FLUID_TANK);
        game.place(B, StandInMachines.FLUID_TANK);
        ((FluidTankBlockEntity) game.level.getBlockEntity(A)).setFluid(new FluidStack(Fluids.WATER, 3000));
        game.connect(A, B, ModItems.FLUID_MODULE.get());
        TubeScreens.installUpgrade(game, TUBE, Direction.WEST, new ItemStack(ModItems.FILTER_UPGRADE.get()));
        FluidTankBlockEntity b = (FluidTankBlockEntity) game.level.getBlockEntity(B);

        // No item stacks are given; the fluid is named by identifier in the default namespace, so
        // "lava" becomes minecraft:lava.
        Consumer<String> whitelist = fluid -> TubeScreens.applyFilter(game, TUBE, Direction.WEST,
            FluidTransferType.ID, FilterMode.WHITELIST, MatchMode.IGNORE_NBT, List.of(), List.of(Identifier.withDefaultNamespace(fluid)));
        whitelist.accept("lava");
        game.tick(100);
        // With only lava allowed, none of the 3000 units of water leaves A in 100 ticks.
        assertEquals(0, b.getFluid().getAmount());
        whitelist.accept("water");
        game.tick(100);
        // Applying the filter again replaces the lava entry, and all 3000 units of water then
        // reach B within 100 ticks.
        assertEquals(3000, b.getFluid().getAmount());
    }
}
