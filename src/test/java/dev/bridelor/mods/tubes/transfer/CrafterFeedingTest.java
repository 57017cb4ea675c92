package dev.bridelor.mods.tubes.transfer;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.init.ModItems;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** J10: a tube feeds a crafter whose template was copied from it; the crafter crafts and dispenses. */
class CrafterFeedingTest {
    private static final BlockPos SOURCE = new BlockPos(0, 64, 0);
    private static final BlockPos CRAFTER = new BlockPos(3, 64, 0);
    /** In front of the crafter (it faces north), catching what it dispenses. */
    private static final BlockPos OUTPUT = CRAFTER.north();

    private static String grid(Container crafter) {
        StringBuilder counts = new StringBuilder();
        for (int i = 0; i < crafter.getContainerSize(); i++) {
            counts.append(crafter.getItem(i).getCount());
        }
        return counts.toString();
    }

    @Test
    void nuggetsSpreadOverTheTemplateAndCraftIngots() {
        TestGame game = TestGame.start();
        game.place(SOURCE, Blocks.CHEST);
        game.place(CRAFTER, Blocks.CRAFTER);
        game.place(OUTPUT, Blocks.CHEST);
        game.container(SOURCE).setItem(0, new ItemStack(Items.IRON_NUGGET, 18));
        game.connect(SOURCE, CRAFTER, ModItems.ITEM_MODULE.get());
        // The player lays the recipe (a nugget in every slot), copies it and takes the nuggets back.
        Container crafter = game.container(CRAFTER);
        for (int i = 0; i < 9; i++) {
            crafter.setItem(i, new ItemStack(Items.IRON_NUGGET));
        }
        TubeScreens.copyCrafterTemplate(game, CRAFTER.west(), Direction.EAST);
        for (int i = 0; i < 9; i++) {
            crafter.setItem(i, ItemStack.EMPTY);
        }

        // The first four nuggets left at tick 20 and arrive after two tubes, one per slot.
        game.tick(60);
        assertEquals("111100000", grid(crafter));
        game.tick(140);
        assertEquals("000000000", grid(crafter));
        assertEquals(2, game.count(OUTPUT, Items.IRON_INGOT));
        assertEquals(0, game.count(SOURCE, Items.IRON_NUGGET));

        // With nothing in front to take it, the next ingot drops into the world there.
        game.container(OUTPUT).setItem(0, ItemStack.EMPTY);
        game.place(OUTPUT, Blocks.AIR);
        game.container(SOURCE).setItem(0, new ItemStack(Items.IRON_NUGGET, 9));
        game.tick(200);
        ItemEntity dropped = (ItemEntity) game.level.getEntities().getFirst();
        assertEquals("1 minecraft:iron_ingot", dropped.getItem().toString());
        assertEquals(OUTPUT, BlockPos.containing(dropped.position().x, dropped.position().y, dropped.position().z));
    }
}
