// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.block;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.client.fluid.FluidTintSource;

/**
 * The fluid models: fluid NS:PATH uses textures NS:block/PATH_still and NS:block/PATH_flow.
 * Water is tinted with the default water colour 0xFF3F76E4; other fluids are untinted unless a
 * tint is set with setTint.
 */
public class FluidStateModelSet {
    private static final int WATER_COLOR = 0xFF3F76E4;

    private final TextureAtlas atlas;
    private final Map<Fluid, FluidModel> models = new HashMap<>();
    private final Map<Fluid, FluidTintSource> tints = new HashMap<>();

    public FluidStateModelSet(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public FluidModel get(FluidState state) {
        return models.computeIfAbsent(state.getType(), this::bake);
    }

    private FluidModel bake(Fluid fluid) {
        Identifier id = BuiltInRegistries.FLUID.getKey(fluid);
        FluidTintSource tint = tints.get(fluid);
        if (tint == null && fluid == Fluids.WATER) {
            tint = stack -> WATER_COLOR;
        }
        return new FluidModel(
                new Material.Baked(atlas.getSprite(id.withPath("block/" + id.getPath() + "_still")), false),
                new Material.Baked(atlas.getSprite(id.withPath("block/" + id.getPath() + "_flow")), false),
                tint);
    }
}
