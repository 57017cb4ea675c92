// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.model.block;

import com.mojang.serialization.MapCodec;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.resources.model.ModelBaker;
import net.minecraft.client.resources.model.ResolvableModel;

/** A block state model of a mod's own type, decoded by the codec registered in RegisterBlockStateModels. */
public interface CustomUnbakedBlockStateModel extends ResolvableModel {
    BlockStateModel bake(ModelBaker baker);

    MapCodec<? extends CustomUnbakedBlockStateModel> codec();
}
