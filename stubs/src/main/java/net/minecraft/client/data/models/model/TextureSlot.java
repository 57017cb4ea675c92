// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models.model;

/** A named texture variable of a model, written as "#name" in its faces. */
public record TextureSlot(String id) {
    public static final TextureSlot PARTICLE = create("particle");
    public static final TextureSlot LAYER0 = create("layer0");

    public static TextureSlot create(String id) {
        return new TextureSlot(id);
    }
}
