// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.resources.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.resources.model.sprite.Material;

/** What a model gets while it bakes: its materials resolved to atlas sprites. */
public class ModelBaker {
    private final TextureAtlas atlas;
    private final List<String> lookups = new ArrayList<>();

    public ModelBaker(TextureAtlas atlas) {
        this.atlas = atlas;
    }

    public Materials materials() {
        return (material, debugName) -> {
            lookups.add(debugName.debugName() + " -> " + material.texture());
            return new Material.Baked(atlas.getSprite(material.texture()), false);
        };
    }

    /** Every material lookup so far, as "debug name -> texture id". */
    public List<String> lookups() {
        return Collections.unmodifiableList(lookups);
    }

    /** Resolves materials to sprites. */
    @FunctionalInterface
    public interface Materials {
        Material.Baked get(Material material, ModelDebugName debugName);
    }
}
