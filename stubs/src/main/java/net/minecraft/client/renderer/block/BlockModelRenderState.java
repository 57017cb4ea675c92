// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.world.level.block.state.BlockState;

/** A block model resolved for showing outside the world: the state and the parts to draw. */
public class BlockModelRenderState {
    BlockState state;
    final List<BlockStateModelPart> parts = new ArrayList<>();

    public BlockState state() {
        return state;
    }

    public List<BlockStateModelPart> parts() {
        return parts;
    }

    public boolean isEmpty() {
        return parts.stream().allMatch(part -> part.allQuads().isEmpty());
    }

    public void submit(PoseStack poseStack, SubmitNodeCollector collector, int packedLight, int packedOverlay, int outlineColor) {
        collector.submitBlockModel(poseStack, state, parts, packedLight, packedOverlay, outlineColor);
    }
}
