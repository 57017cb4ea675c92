/*
 * Generates the tube's blockstate and block model JSON, plus flat item models for the upgrade and
 * module items. The blockstate sends tube states to a custom unbaked tube model. The block model
 * written here is a chassis cube from 3 to 13 on each axis, framed by twelve thin edge strips
 * added through addHorizontalEdge and addVerticalEdge. registerModels runs the block pass first
 * and the item pass second.
 */
package dev.bridelor.mods.tubes.datagen;

import dev.bridelor.mods.tubes.client.model.UnbakedTubeBlockStateModel;
import dev.bridelor.mods.tubes.init.ModBlocks;
import dev.bridelor.mods.tubes.init.ModItems;

import net.minecraft.client.data.models.BlockModelGenerators;
import net.minecraft.client.data.models.ItemModelGenerators;
import net.minecraft.client.data.models.ModelProvider;
import net.minecraft.client.data.models.MultiVariant;
import net.minecraft.client.data.models.blockstates.MultiVariantGenerator;
import net.minecraft.client.data.models.model.ModelLocationUtils;
import net.minecraft.client.data.models.model.ModelTemplates;
import net.minecraft.client.data.models.model.TextureMapping;
import net.minecraft.client.data.models.model.TextureSlot;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.minecraft.data.PackOutput;
import net.minecraft.resources.Identifier;
import net.neoforged.neoforge.client.model.generators.blockstate.CustomBlockStateModelBuilder;
import net.neoforged.neoforge.client.model.generators.template.ExtendedModelTemplateBuilder;

public class ModModelProvider extends ModelProvider {
    /**
     * Custom texture slots; they are declared as required on the template and filled in
     * textureMapping, and both steps are needed for create() to resolve them.
     */
    private static final TextureSlot CHASSIS = TextureSlot.create("chassis");
    private static final TextureSlot EDGE = TextureSlot.create("edge");

    /**
     * Model units run 0 to 16 per block. The 0.01 overhang past 3 and 13 puts edge faces just
     * outside the chassis faces instead of in the same plane, and 2.99 to 3.5 makes each strip
     * 0.51 thick.
     */
    private static final float EDGE_MIN = 2.99F;
    private static final float EDGE_MAX = 13.01F;
    private static final float EDGE_INNER_MIN = 3.5F;
    private static final float EDGE_INNER_MAX = 12.5F;

    /**
     * UV sizes in texture pixels: long faces sample 6 by 0.5, end caps 0.5 by 0.5, and strips
     * built by addVerticalEdge 0.5 by 5.
     */
    private static final float EDGE_UV_LONG = 6.0F;
    private static final float EDGE_UV_SHORT = 0.5F;
    private static final float EDGE_UV_TALL = 5.0F;

    public ModModelProvider(PackOutput output) {
        super(output, "tubes");
    }

    @Override
    protected void registerModels(BlockModelGenerators blockModels, ItemModelGenerators itemModels) {
        // Register blockstates & block models
        registerBlockStates(blockModels);

        // Register item models
        addItemModels(itemModels);
    }

    private void registerBlockStates(BlockModelGenerators blockModels) {
        // Every state of the tube block dispatches to a single variant that wraps
        // UnbakedTubeBlockStateModel instead of a plain model reference.
        blockModels.blockStateOutput.accept(
                MultiVariantGenerator.dispatch(ModBlocks.TUBE.get(),
                        MultiVariant.of(new CustomBlockStateModelBuilder.Simple(
                                new UnbakedTubeBlockStateModel()
                        ))
                )
        );

        // Generate the block model JSON file
        TextureMapping textureMapping = new TextureMapping()
                .put(TextureSlot.PARTICLE, new Material(Identifier.parse("tubes:block/chassis")))
                .put(CHASSIS, new Material(Identifier.parse("tubes:block/chassis")))
                .put(EDGE, new Material(Identifier.parse("tubes:block/edge")))
                .forceAllTranslucent();

        // The chassis element's six faces each sample the same 6 by 6 square (5 to 11) of the
        // chassis texture.
        ExtendedModelTemplateBuilder builder = ExtendedModelTemplateBuilder.builder()
                .parent(Identifier.withDefaultNamespace("block/block"))
                .requiredTextureSlot(TextureSlot.PARTICLE)
                .requiredTextureSlot(CHASSIS)
                .requiredTextureSlot(EDGE)
                .element(element -> element
                    .from(3.0F, 3.0F, 3.0F)
                    .to(13.0F, 13.0F, 13.0F)
                    .face(Direction.DOWN, face -> face
                        .uvs(5.0F, 5.0F, 11.0F, 11.0F)
                        .texture(CHASSIS))
                    .face(Direction.UP, face -> face
                        .uvs(5.0F, 5.0F, 11.0F, 11.0F)
                        .texture(CHASSIS))
                    .face(Direction.NORTH, face -> face
                        .uvs(5.0F, 5.0F, 11.0F, 11.0F)
                        .texture(CHASSIS))
                    .face(Direction.SOUTH, face -> face
                        .uvs(5.0F, 5.0F, 11.0F, 11.0F)
                        .texture(CHASSIS))
                    .face(Direction.WEST, face -> face
                        .uvs(5.0F, 5.0F, 11.0F, 11.0F)
                        .texture(CHASSIS))
                    .face(Direction.EAST, face -> face
                        .uvs(5.0F, 5.0F, 11.0F, 11.0F)
                        .texture(CHASSIS)));

        // Bottom frame: the two strips along X span the full 2.99 to 13.01 and cover the corners,
        // so the two strips along Z only fill 3.5 to 12.5 between them.
        addHorizontalEdge(builder, EDGE_MIN, EDGE_MIN, EDGE_MIN, EDGE_MAX, EDGE_INNER_MIN, EDGE_INNER_MIN, Direction.DOWN, Direction.NORTH, Direction.WEST, Direction.EAST);
        addHorizontalEdge(builder, EDGE_MIN, EDGE_MIN, EDGE_INNER_MAX, EDGE_MAX, EDGE_INNER_MIN, EDGE_MAX, Direction.DOWN, Direction.SOUTH, Direction.WEST, Direction.EAST);
        addVerticalEdge(builder, EDGE_MIN, EDGE_MIN, EDGE_INNER_MIN, EDGE_INNER_MIN, EDGE_INNER_MIN, EDGE_INNER_MAX, Direction.DOWN, Direction.WEST);
        addVerticalEdge(builder, EDGE_INNER_MAX, EDGE_MIN, EDGE_INNER_MIN, EDGE_MAX, EDGE_INNER_MIN, EDGE_INNER_MAX, Direction.DOWN, Direction.EAST);
        // The same frame at the top, with y running from 12.5 to 13.01 instead of 2.99 to 3.5.
        addHorizontalEdge(builder, EDGE_MIN, EDGE_INNER_MAX, EDGE_MIN, EDGE_MAX, EDGE_MAX, EDGE_INNER_MIN, Direction.UP, Direction.NORTH, Direction.WEST, Direction.EAST);
        addHorizontalEdge(builder, EDGE_MIN, EDGE_INNER_MAX, EDGE_INNER_MAX, EDGE_MAX, EDGE_MAX, EDGE_MAX, Direction.UP, Direction.SOUTH, Direction.WEST, Direction.EAST);
        addVerticalEdge(builder, EDGE_MIN, EDGE_INNER_MAX, EDGE_INNER_MIN, EDGE_INNER_MIN, EDGE_MAX, EDGE_INNER_MAX, Direction.UP, Direction.WEST);
        addVerticalEdge(builder, EDGE_INNER_MAX, EDGE_INNER_MAX, EDGE_INNER_MIN, EDGE_MAX, EDGE_MAX, EDGE_INNER_MAX, Direction.UP, Direction.EAST);
        // Four corner posts run along Y from 3.5 to 12.5, fitting between the bottom and top
        // frames, at the north-west, north-east, south-west and south-east corners.
        addVerticalEdge(builder, EDGE_MIN, EDGE_INNER_MIN, EDGE_MIN, EDGE_INNER_MIN, EDGE_INNER_MAX, EDGE_INNER_MIN, Direction.NORTH, Direction.WEST);
        addVerticalEdge(builder, EDGE_INNER_MAX, EDGE_INNER_MIN, EDGE_MIN, EDGE_MAX, EDGE_INNER_MAX, EDGE_INNER_MIN, Direction.NORTH, Direction.EAST);
        addVerticalEdge(builder, EDGE_MIN, EDGE_INNER_MIN, EDGE_INNER_MAX, EDGE_INNER_MIN, EDGE_INNER_MAX, EDGE_MAX, Direction.SOUTH, Direction.WEST);
        addVerticalEdge(builder, EDGE_INNER_MAX, EDGE_INNER_MIN, EDGE_INNER_MAX, EDGE_MAX, EDGE_INNER_MAX, EDGE_MAX, Direction.SOUTH, Direction.EAST);

        // Writes the model to the tube block's standard model location; create() resolves every
        // required slot from textureMapping.
        builder.build().create(ModelLocationUtils.getModelLocation(ModBlocks.TUBE.get()), textureMapping, blockModels.modelOutput);
    }

    /**
     * Emits only four faces: the long and outer faces at 6 by 0.5, and the two end caps at 0.5 by
     * 0.5. The two faces not listed are not rendered. For example, the bottom-north strip textures
     * DOWN, NORTH, WEST and EAST but not UP or SOUTH.
     */
    private static void addHorizontalEdge(ExtendedModelTemplateBuilder builder, float fromX, float fromY, float fromZ, float toX, float toY, float toZ, Direction longFace, Direction outerFace, Direction sideA, Direction sideB) {
        builder.element(element -> element
                .from(fromX, fromY, fromZ)
                .to(toX, toY, toZ)
                .face(longFace, face -> face.uvs(0.0F, 0.0F, EDGE_UV_LONG, EDGE_UV_SHORT).texture(EDGE))
                .face(outerFace, face -> face.uvs(0.0F, 0.0F, EDGE_UV_LONG, EDGE_UV_SHORT).texture(EDGE))
                .face(sideA, face -> face.uvs(0.0F, 0.0F, EDGE_UV_SHORT, EDGE_UV_SHORT).texture(EDGE))
                .face(sideB, face -> face.uvs(0.0F, 0.0F, EDGE_UV_SHORT, EDGE_UV_SHORT).texture(EDGE)));
    }

    /**
     * Emits only two faces, both at 0.5 by 5. It is used for both the strips along Z in the top
     * and bottom frames and the corner posts along Y, so the axis is set only by the from and to
     * coordinates.
     */
    private static void addVerticalEdge(ExtendedModelTemplateBuilder builder, float fromX, float fromY, float fromZ, float toX, float toY, float toZ, Direction longFace, Direction outerFace) {
        builder.element(element -> element
                .from(fromX, fromY, fromZ)
                .to(toX, toY, toZ)
                .face(longFace, face -> face.uvs(0.0F, 0.0F, EDGE_UV_SHORT, EDGE_UV_TALL).texture(EDGE))
                .face(outerFace, face -> face.uvs(0.0F, 0.0F, EDGE_UV_SHORT, EDGE_UV_TALL).texture(EDGE)));
    }

    /**
     * Each item gets a flat generated model whose single layer uses the item's texture at its
     * default item path.
     */
    private void addItemModels(ItemModelGenerators itemModels) {
        itemModels.generateFlatItem(ModItems.SPEED_UPGRADE.get(), ModelTemplates.FLAT_ITEM);
        itemModels.generateFlatItem(ModItems.STACK_UPGRADE.get(), ModelTemplates.FLAT_ITEM);
        itemModels.generateFlatItem(ModItems.FILTER_UPGRADE.get(), ModelTemplates.FLAT_ITEM);
        itemModels.generateFlatItem(ModItems.ITEM_MODULE.get(), ModelTemplates.FLAT_ITEM);
        itemModels.generateFlatItem(ModItems.FLUID_MODULE.get(), ModelTemplates.FLAT_ITEM);
        itemModels.generateFlatItem(ModItems.ENERGY_MODULE.get(), ModelTemplates.FLAT_ITEM);
    }
}
