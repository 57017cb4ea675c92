package dev.bridelor.mods.tubes.client;

import static dev.bridelor.mods.tubes.client.BusyTube.MIDDLE;
import static dev.bridelor.mods.tubes.client.BusyTube.SOURCE;
import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.bridelor.mods.tubes.TestGame;
import dev.bridelor.mods.tubes.client.model.TubeModelCache;
import dev.bridelor.mods.tubes.init.ModBlocks;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

import org.joml.Vector3fc;
import org.junit.jupiter.api.Test;

/** J16: the registered tube model bakes its 64 shapes, and a placed tube's parts follow its model data. */
class TubeModelTest {
    private static final String COUPLING = "tubes:block/coupling";

    @Test
    void theTubeModelBakesAndFollowsAPlacedTube() {
        TestGame game = BusyTube.start();
        ModelManager models = Minecraft.getInstance().getModelManager();
        models.bakeCustomModel(Identifier.parse("tubes:tube_model"), ModBlocks.TUBE.get());
        assertEquals(List.of("tubes:tube -> tubes:block/chassis", "tubes:tube -> tubes:block/coupling",
            "tubes:tube -> tubes:block/edge", "tubes:tube -> tubes:block/chassis"), models.lastBaker().lookups());
        // Each of the 64 shapes has an arm out to exactly the faces of its bits, in chassis and edge sprites.
        for (int shape = 0; shape < 64; shape++) {
            List<BakedQuad> quads = TubeModelCache.getQuads(shape);
            assertEquals(shape, arms(quads), "shape " + shape);
            assertEquals(Set.of("tubes:block/chassis", "tubes:block/edge"), sprites(quads));
        }

        // The source tube: arms west (chest), north (tank), south (cell) and east (tube); a
        // coupling ring on each endpoint side in its module's colour.
        assertEquals(Map.of(Direction.WEST, Set.of(0xAAFFAA00), Direction.NORTH, Set.of(0xAA0000FF),
            Direction.SOUTH, Set.of(0xAAFF0000)), rings(game));

        // Detaching the fluid module leaves a plain ring; removing the energy cell drops the south
        // arm and its ring; breaking the middle tube drops the east arm.
        game.player.setShiftKeyDown(true);
        game.hold(ItemStack.EMPTY);
        game.use(SOURCE, Direction.NORTH);
        game.player.setShiftKeyDown(false);
        game.level.removeBlock(SOURCE.south(), false);
        game.level.removeBlock(MIDDLE, false);
        assertEquals(Map.of(Direction.WEST, Set.of(0xAAFFAA00), Direction.NORTH, Set.of(0xFFFFFFFF)), rings(game));
        assertEquals(bits(Direction.WEST, Direction.NORTH), arms(part().getQuads(null)));
    }

    private static BlockStateModelPart part() {
        List<BlockStateModelPart> parts = Minecraft.getInstance().getModelManager()
            .collectParts(Minecraft.getInstance().level, SOURCE);
        assertEquals(1, parts.size());
        return parts.getFirst();
    }

    /** The colours of the coupling ring quads on each side of the source tube. */
    private static Map<Direction, Set<Integer>> rings(TestGame game) {
        Map<Direction, Set<Integer>> rings = new TreeMap<>();
        for (BakedQuad quad : part().getQuads(null)) {
            if (sprite(quad).equals(COUPLING)) {
                Direction side = Arrays.stream(Direction.values()).filter(d -> within(quad, d, 1 / 16f)).findFirst().orElseThrow();
                rings.computeIfAbsent(side, d -> new TreeSet<>()).add(quad.bakedColors().color(0));
            }
        }
        return rings;
    }

    /** The shape bits of the faces the quads reach (an arm reaches its block face, the core does not). */
    private static int arms(List<BakedQuad> quads) {
        int bits = 0;
        for (BakedQuad quad : quads) {
            for (int i = 0; i < 4; i++) {
                for (Direction side : Direction.values()) {
                    if (fromFace(quad.position(i), side) < 1e-5f) {
                        bits |= 1 << side.ordinal();
                    }
                }
            }
        }
        return bits;
    }

    private static int bits(Direction... sides) {
        int bits = 0;
        for (Direction side : sides) {
            bits |= 1 << side.ordinal();
        }
        return bits;
    }

    /** Whether all four corners of the quad lie within depth of the block face on that side. */
    private static boolean within(BakedQuad quad, Direction side, float depth) {
        for (int i = 0; i < 4; i++) {
            if (fromFace(quad.position(i), side) > depth + 1e-5f) {
                return false;
            }
        }
        return true;
    }

    private static float fromFace(Vector3fc p, Direction side) {
        float c = side.getStepX() != 0 ? p.x() : side.getStepY() != 0 ? p.y() : p.z();
        return side.getStepX() + side.getStepY() + side.getStepZ() > 0 ? 1 - c : c;
    }

    private static Set<String> sprites(List<BakedQuad> quads) {
        return new TreeSet<>(quads.stream().map(TubeModelTest::sprite).toList());
    }

    private static String sprite(BakedQuad quad) {
        return quad.materialInfo().sprite().contents().name().toString();
    }
}
