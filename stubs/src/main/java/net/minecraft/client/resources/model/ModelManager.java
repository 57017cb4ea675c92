// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.resources.model;

import com.mojang.serialization.MapCodec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.block.CustomUnbakedBlockStateModel;
import org.joml.Vector3f;

/**
 * The client's models: custom block state model types (from RegisterBlockStateModels), the baked
 * model of each block, item models, fluid models, and the block atlas their sprites come from.
 * A block with no custom model baked for it has the plain cube_all model (texture NS:block/PATH);
 * an item that is no block item has the flat generated model (texture NS:item/PATH).
 */
public class ModelManager {
    private final TextureAtlas blockAtlas = new TextureAtlas(TextureAtlas.LOCATION_BLOCKS);
    private final Map<Identifier, MapCodec<? extends CustomUnbakedBlockStateModel>> customTypes = new LinkedHashMap<>();
    private final Map<Block, BlockStateModel> blockModels = new HashMap<>();
    private final Map<Item, List<BakedQuad>> itemModels = new HashMap<>();
    private final List<Identifier> dependencies = new ArrayList<>();
    private final FluidStateModelSet fluidModels = new FluidStateModelSet(blockAtlas);
    private ModelBaker lastBaker;

    public void registerCustomModelType(Identifier type, MapCodec<? extends CustomUnbakedBlockStateModel> codec) {
        customTypes.put(type, codec);
    }

    public Map<Identifier, MapCodec<? extends CustomUnbakedBlockStateModel>> customModelTypes() {
        return Collections.unmodifiableMap(customTypes);
    }

    /**
     * Bakes a custom block state model as a blockstate file naming {"type": type} would: decodes it
     * with the registered codec, lets it name its dependencies, bakes it against the block atlas
     * and uses it for every state of the given blocks.
     */
    public BlockStateModel bakeCustomModel(Identifier type, Block... blocks) {
        MapCodec<? extends CustomUnbakedBlockStateModel> codec = customTypes.get(type);
        if (codec == null) {
            throw new IllegalArgumentException("No block state model type " + type + " is registered");
        }
        CustomUnbakedBlockStateModel unbaked = codec.decode(new CompoundTag());
        unbaked.resolveDependencies(dependencies::add);
        lastBaker = new ModelBaker(blockAtlas);
        BlockStateModel model = unbaked.bake(lastBaker);
        for (Block block : blocks) {
            blockModels.put(block, model);
        }
        return model;
    }

    /** The baker of the last bakeCustomModel (its material lookups). */
    public ModelBaker lastBaker() {
        return lastBaker;
    }

    public FluidStateModelSet getFluidStateModelSet() {
        return fluidModels;
    }

    public BlockStateModel getBlockModel(BlockState state) {
        return blockModels.computeIfAbsent(state.getBlock(), this::bakeCube);
    }

    /** The parts the block at pos is drawn with, as the chunk renderer collects them. */
    public List<BlockStateModelPart> collectParts(BlockAndTintGetter level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        List<BlockStateModelPart> parts = new ArrayList<>();
        getBlockModel(state).collectParts(level, pos, state, RandomSource.create(pos.asLong()), parts);
        return parts;
    }

    /** The quads of an item's own model (flat, two-sided). */
    public List<BakedQuad> getItemQuads(Item item) {
        return itemModels.computeIfAbsent(item, i -> {
            Identifier id = BuiltInRegistries.ITEM.getKey(i);
            Material.Baked material = material(id.withPath("item/" + id.getPath()));
            return List.of(face(Direction.SOUTH, 0.5f / 16f, material), face(Direction.NORTH, 0.5f / 16f, material));
        });
    }

    private BlockStateModel bakeCube(Block block) {
        Identifier id = BuiltInRegistries.BLOCK.getKey(block);
        Material.Baked material = material(id.withPath("block/" + id.getPath()));
        Map<Direction, List<BakedQuad>> faces = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            faces.put(direction, List.of(face(direction, 0.5f, material)));
        }
        SimplePart part = new SimplePart(faces, material);
        return new BlockStateModel() {
            @Override
            public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts) {
                parts.add(part);
            }

            @Override
            public Material.Baked particleMaterial() {
                return material;
            }

            @Override
            public int materialFlags() {
                return 0;
            }
        };
    }

    private Material.Baked material(Identifier texture) {
        return new Material.Baked(blockAtlas.getSprite(texture), false);
    }

    /** A full-size face of the box centred in the block, at distance `half` from the centre, mapping the whole sprite. */
    private static BakedQuad face(Direction face, float half, Material.Baked material) {
        Vector3f n = new Vector3f(face.getStepX(), face.getStepY(), face.getStepZ());
        Vector3f a = face.getAxis() == Direction.Axis.Y ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f b = n.cross(a, new Vector3f());
        Vector3f centre = new Vector3f(0.5f).fma(half, n);
        float[][] corners = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, 0.5f}};
        Vector3f[] p = new Vector3f[4];
        for (int i = 0; i < 4; i++) {
            p[i] = new Vector3f(centre).fma(corners[i][0], a).fma(corners[i][1], b);
        }
        TextureAtlasSprite s = material.sprite();
        return new BakedQuad(p[0], p[1], p[2], p[3],
                UVPair.pack(s.getU0(), s.getV1()), UVPair.pack(s.getU1(), s.getV1()),
                UVPair.pack(s.getU1(), s.getV0()), UVPair.pack(s.getU0(), s.getV0()),
                face, BakedQuad.MaterialInfo.of(material, s.transparency(), -1, null, 0, true));
    }

    /** A model part with one list of quads per face, culled with that face. */
    private record SimplePart(Map<Direction, List<BakedQuad>> faces, Material.Baked particleMaterial) implements BlockStateModelPart {
        @Override
        public List<BakedQuad> getQuads(Direction direction) {
            return direction == null ? List.of() : faces.get(direction);
        }

        @Override
        public boolean useAmbientOcclusion() {
            return true;
        }

        @Override
        public int materialFlags() {
            return 0;
        }
    }
}
