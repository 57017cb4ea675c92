// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.block.dispatch;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

/** One part of a block model: quads culled with a face (by direction) and unculled quads (null). */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(Direction direction);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    int materialFlags();

    /** Every quad of the part: the unculled ones, then those of each face. */
    default List<BakedQuad> allQuads() {
        List<BakedQuad> all = new ArrayList<>(getQuads(null));
        for (Direction direction : Direction.values()) {
            all.addAll(getQuads(direction));
        }
        return all;
    }
}
