// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** Fills an ItemStackRenderState with a stack's model: a block item shows its block, other items their flat model. */
public class ItemModelResolver {
    private final ModelManager models;

    public ItemModelResolver(ModelManager models) {
        this.models = models;
    }

    public void updateForTopItem(ItemStackRenderState renderState, ItemStack stack, ItemDisplayContext context, Level level, Entity owner, int seed) {
        renderState.clear();
        if (stack.isEmpty()) {
            return;
        }
        renderState.item = stack.getItem();
        renderState.displayContext = context;
        // Block items here draw their block's default-state block model; Minecraft instead
        // resolves the stack's item model definition, which need not match the block's model.
        if (stack.getItem() instanceof BlockItem blockItem) {
            BlockState state = blockItem.getBlock().defaultBlockState();
            List<BlockStateModelPart> parts = new ArrayList<>();
            models.getBlockModel(state).collectParts(BlockAndTintGetter.EMPTY, BlockPos.ZERO, state, RandomSource.create(seed), parts);
            parts.forEach(part -> renderState.quads.addAll(part.allQuads()));
        } else {
            renderState.quads.addAll(models.getItemQuads(stack.getItem()));
        }
    }
}
