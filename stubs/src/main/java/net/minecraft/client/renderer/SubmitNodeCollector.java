// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Matrix4f;

/**
 * Takes what renderers submit for a frame. Nothing is drawn: each submission is recorded with
 * its pose and geometry (custom geometry is run at once into a recording VertexConsumer).
 */
public class SubmitNodeCollector {
    private final List<Submission> submissions = new ArrayList<>();
    private BlockPos source;

    /** Draws custom geometry through the given pose and consumer. */
    @FunctionalInterface
    public interface CustomGeometryRenderer {
        void render(PoseStack.Pose pose, VertexConsumer consumer);
    }

    /** What a submission is. */
    public enum Kind {
        CUSTOM_GEOMETRY, BLOCK_MODEL, ITEM
    }

    /**
     * One submission. `what` is the render type name (custom geometry), the block id (block model)
     * or the item id (item). `source` is the block entity being rendered when it was submitted.
     * Custom geometry keeps its vertices (already moved by the pose); models keep their quads
     * (model space, moved by `pose`).
     */
    public record Submission(Kind kind, String what, BlockPos source, Matrix4f pose, int light, int overlay,
                             List<BakedQuad> quads, List<Vertex> vertices) {

        public int vertexCount() {
            return kind == Kind.CUSTOM_GEOMETRY ? vertices.size() : quads.size() * 4;
        }

    }

    /** A vertex as written: position, colour (ARGB), uv, overlay, light and normal. */
    public record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                         float normalX, float normalY, float normalZ) {
    }

    /** The block entity whose renderer submits next (set by the level renderer). */
    public void setSource(BlockPos source) {
        this.source = source;
    }

    public void submitCustomGeometry(PoseStack poseStack, RenderType renderType, CustomGeometryRenderer renderer) {
        PoseStack.Pose pose = poseStack.last().copy();
        Recorder recorder = new Recorder();
        renderer.render(pose, recorder);
        recorder.flush();
        add(Kind.CUSTOM_GEOMETRY, renderType.name(), pose.pose(), 0, 0, List.of(), recorder.vertices);
    }

    public void submitBlockModel(PoseStack poseStack, BlockState state, List<BlockStateModelPart> parts,
                                 int packedLight, int packedOverlay, int outlineColor) {
        List<BakedQuad> quads = new ArrayList<>();
        parts.forEach(part -> quads.addAll(part.allQuads()));
        add(Kind.BLOCK_MODEL, BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), new Matrix4f(poseStack.last().pose()),
                packedLight, packedOverlay, quads, List.of());
    }

    public void submitItem(PoseStack poseStack, Item item, ItemDisplayContext displayContext, List<BakedQuad> quads,
                           int packedLight, int packedOverlay, int outlineColor) {
        add(Kind.ITEM, BuiltInRegistries.ITEM.getKey(item).toString(), new Matrix4f(poseStack.last().pose()),
                packedLight, packedOverlay, List.copyOf(quads), List.of());
    }

    public List<Submission> submissions() {
        return Collections.unmodifiableList(submissions);
    }

    public List<Submission> submissions(Kind kind) {
        return submissions.stream().filter(s -> s.kind() == kind).toList();
    }

    private void add(Kind kind, String what, Matrix4f pose, int light, int overlay, List<BakedQuad> quads, List<Vertex> vertices) {
        submissions.add(new Submission(kind, what, source, pose, light, overlay, quads, vertices));
    }

    /** Keeps each vertex written to it; a vertex ends when the next begins or at flush. */
    private static final class Recorder implements VertexConsumer {
        final List<Vertex> vertices = new ArrayList<>();
        private boolean open;
        private float x, y, z, u, v, nx, ny, nz;
        private int color = -1, overlay, light;

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            flush();
            this.open = true;
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            this.color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setOverlay(int packedOverlay) {
            this.overlay = packedOverlay;
            return this;
        }

        @Override
        public VertexConsumer setLight(int packedLight) {
            this.light = packedLight;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.nx = x;
            this.ny = y;
            this.nz = z;
            return this;
        }

        void flush() {
            if (open) {
                vertices.add(new Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz));
                open = false;
                color = -1;
                u = v = nx = ny = nz = 0;
                overlay = light = 0;
            }
        }
    }
}
