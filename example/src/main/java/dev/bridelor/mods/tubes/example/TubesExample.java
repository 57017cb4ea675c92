package dev.bridelor.mods.tubes.example;

import dev.bridelor.mods.tubes.init.ModItems;

import java.nio.file.Path;
import java.util.TreeMap;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.ServerPlayerGameMode;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.standin.EnergyCellBlockEntity;
import net.minecraft.world.level.block.standin.FluidTankBlockEntity;
import net.minecraft.world.level.block.standin.StandInMachines;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The host's part, and no more: loads Tubes through the stand-in loader as a client with an
 * integrated server, builds a chest with items, a line of three tubes and an empty chest (with a
 * tank and an energy cell beside each end tube), and then acts as a player: places the tubes,
 * attaches modules, sets the source sides to EXTRACT and the others to INSERT on the tube screen,
 * ticks the server and prints what moved and what the client's tube renderer submitted for the
 * payloads in flight.
 */
public final class TubesExample {
    private static final BlockPos SOURCE = new BlockPos(0, 64, 0);
    private static final BlockPos TARGET = new BlockPos(4, 64, 0);
    private static final BlockPos FIRST_TUBE = SOURCE.east();
    private static final BlockPos LAST_TUBE = TARGET.west();

    public static void main(String[] args) {
        ModLoader.load(Dist.CLIENT, Path.of("."));
        MinecraftServer server = new MinecraftServer();
        ServerPlayer player = Minecraft.getInstance().joinIntegratedServer(server, "Dev", 2.5, 65, 2.5);
        ServerLevel level = server.overworld();

        level.setBlock(SOURCE, Blocks.CHEST.defaultBlockState(), 3);
        level.setBlock(TARGET, Blocks.CHEST.defaultBlockState(), 3);
        Container source = (Container) level.getBlockEntity(SOURCE);
        source.setItem(0, new ItemStack(Items.IRON_INGOT, 20));
        source.setItem(4, new ItemStack(Items.REDSTONE, 12));
        // A tank north and an energy cell south of each end tube: stand-ins for other mods' machines.
        for (BlockPos end : new BlockPos[] {FIRST_TUBE, LAST_TUBE}) {
            level.setBlock(end.north(), StandInMachines.FLUID_TANK.defaultBlockState(), 3);
            level.setBlock(end.south(), StandInMachines.ENERGY_CELL.defaultBlockState(), 3);
        }
        ((FluidTankBlockEntity) level.getBlockEntity(FIRST_TUBE.north())).setFluid(new FluidStack(Fluids.WATER, 3000));
        ((EnergyCellBlockEntity) level.getBlockEntity(FIRST_TUBE.south())).setEnergy(3000);

        // Each tube is placed against the face of the block before it, as a player builds a line.
        hold(player, new ItemStack(ModItems.TUBE.get(), 3));
        for (int x = 0; x < 3; x++) {
            use(player, new BlockPos(x, 64, 0), Direction.EAST);
        }
        // A module used on a storage beside a tube attaches on the tube's side toward it.
        hold(player, new ItemStack(ModItems.ITEM_MODULE.get(), 2));
        use(player, SOURCE, Direction.EAST);
        use(player, TARGET, Direction.WEST);
        for (BlockPos end : new BlockPos[] {FIRST_TUBE, LAST_TUBE}) {
            hold(player, new ItemStack(ModItems.FLUID_MODULE.get()));
            use(player, end.north(), Direction.SOUTH);
            hold(player, new ItemStack(ModItems.ENERGY_MODULE.get()));
            use(player, end.south(), Direction.NORTH);
        }

        hold(player, ItemStack.EMPTY);
        for (Direction side : new Direction[] {Direction.NORTH, Direction.SOUTH}) {
            setMode(player, FIRST_TUBE, side, "mode_extract");
            setMode(player, LAST_TUBE, side, "mode_insert");
        }
        setMode(player, FIRST_TUBE, Direction.WEST, "mode_extract");
        setMode(player, LAST_TUBE, Direction.EAST, "mode_insert");

        server.tick(50);
        // One client frame from the player's eyes: what the tube renderer submits for the payloads in flight.
        CameraRenderState camera = new CameraRenderState();
        camera.pos = player.position().add(0, 1.62, 0);
        System.out.println("Rendered in flight:     " + Minecraft.getInstance().levelRenderer.renderBlockEntities(camera).submissions().stream()
            .collect(Collectors.groupingBy(s -> s.kind(), TreeMap::new, Collectors.mapping(s -> s.what(), Collectors.toList()))));
        server.tick(350);

        System.out.println("Left the source chest:  " + countDifference(source));
        System.out.println("Arrived in the target:  " + contents((Container) level.getBlockEntity(TARGET))
            + ", " + ((FluidTankBlockEntity) level.getBlockEntity(LAST_TUBE.north())).getFluid().getAmount() + " mB water, "
            + ((EnergyCellBlockEntity) level.getBlockEntity(LAST_TUBE.south())).getEnergy() + " FE");
        System.out.println("Messages to the player: " + player.getOverlayMessages());
        Minecraft.getInstance().disconnect();
        server.stop();
    }

    private static void hold(ServerPlayer player, ItemStack stack) {
        player.setItemInHand(InteractionHand.MAIN_HAND, stack);
    }

    private static void use(ServerPlayer player, BlockPos pos, Direction face) {
        Vec3 hit = Vec3.atCenterOf(pos).relative(face, 0.5);
        ServerPlayerGameMode.useItemOn(player, InteractionHand.MAIN_HAND, new BlockHitResult(hit, face, pos));
    }

    /** Opens the tube screen for a side and clicks the mode button whose icon is named. */
    private static void setMode(ServerPlayer player, BlockPos tube, Direction side, String icon) {
        use(player, tube, side);
        var screen = Minecraft.getInstance().screen;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor();
        screen.extractRenderState(graphics, 0, 0, 0f);
        GuiGraphicsExtractor.Drawn button = graphics.drawn().stream()
            .filter(d -> d.what().endsWith(icon + ".png"))
            .findFirst().orElseThrow();
        screen.click(button.x() + button.width() / 2.0, button.y() + button.height() / 2.0, 0);
        screen.onClose();
    }

    private static String countDifference(Container source) {
        int ingots = 20 - count(source, Items.IRON_INGOT);
        int redstone = 12 - count(source, Items.REDSTONE);
        return ingots + " iron ingots, " + redstone + " redstone";
    }

    private static String contents(Container container) {
        return count(container, Items.IRON_INGOT) + " iron ingots, " + count(container, Items.REDSTONE) + " redstone";
    }

    private static int count(Container container, net.minecraft.world.item.Item item) {
        int total = 0;
        for (int i = 0; i < container.getContainerSize(); i++) {
            if (container.getItem(i).is(item)) {
                total += container.getItem(i).getCount();
            }
        }
        return total;
    }
}
