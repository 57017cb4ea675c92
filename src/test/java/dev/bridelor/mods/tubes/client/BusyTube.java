package dev.bridelor.mods.tubes.client;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.init.ModItems;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.standin.EnergyCellBlockEntity;
import net.minecraft.world.level.block.standin.FluidTankBlockEntity;
import net.minecraft.world.level.block.standin.StandInMachines;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * Three tubes in a line with a chest, a tank and an energy cell at each end; the source end's
 * sides EXTRACT, the target end's INSERT. Each source holds one operation's worth (4 iron ingots,
 * 1000 mB of water, 1000 energy), so after 40 ticks all three payloads are in the middle tube.
 */
final class BusyTube {
    static final BlockPos SOURCE = new BlockPos(1, 64, 0);
    static final BlockPos MIDDLE = SOURCE.east();
    static final BlockPos TARGET = MIDDLE.east();

    private BusyTube() {
    }

    static TestGame start() {
        TestGame game = TestGame.start();
        for (BlockPos end : List.of(SOURCE, TARGET)) {
            game.place(end.relative(outward(end)), Blocks.CHEST);
            game.place(end.north(), StandInMachines.FLUID_TANK);
            game.place(end.south(), StandInMachines.ENERGY_CELL);
        }
        game.container(SOURCE.west()).setItem(0, new ItemStack(Items.IRON_INGOT, 4));
        ((FluidTankBlockEntity) game.level.getBlockEntity(SOURCE.north())).setFluid(new FluidStack(Fluids.WATER, 1000));
        ((EnergyCellBlockEntity) game.level.getBlockEntity(SOURCE.south())).setEnergy(1000);
        game.tubeLine(SOURCE, Direction.EAST, 3);
        for (BlockPos end : List.of(SOURCE, TARGET)) {
            Direction out = outward(end);
            game.attach(ModItems.ITEM_MODULE.get(), end.relative(out), out.getOpposite());
            game.attach(ModItems.FLUID_MODULE.get(), end.north(), Direction.SOUTH);
            game.attach(ModItems.ENERGY_MODULE.get(), end.south(), Direction.NORTH);
            for (Direction side : List.of(out, Direction.NORTH, Direction.SOUTH)) {
                game.setMode(end, side, end == SOURCE ? "extract" : "insert");
            }
        }
        return game;
    }

    private static Direction outward(BlockPos end) {
        return end == SOURCE ? Direction.WEST : Direction.EAST;
    }

    /** One frame of the client's block entities seen from a camera (no frustum), at partial tick 0. */
    static SubmitNodeCollector frame(Vec3 cameraPos) {
        Minecraft.getInstance().getDeltaTracker().setPartialTick(0f);
        CameraRenderState camera = new CameraRenderState();
        camera.pos = cameraPos;
        return Minecraft.getInstance().levelRenderer.renderBlockEntities(camera);
    }

    /** A camera the given number of blocks south of the middle tube's centre. */
    static Vec3 southOfMiddle(double blocks) {
        return Vec3.atCenterOf(MIDDLE).add(0, 0, blocks);
    }

    /** What a frame's renderers submitted for one tube, as "KIND what", sorted. */
    static List<String> submitted(SubmitNodeCollector frame, BlockPos tube) {
        return frame.submissions().stream()
            .filter(s -> tube.equals(s.source()))
            .map(s -> s.kind() + " " + s.what())
            .sorted()
            .toList();
    }
}
