// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** A texture a model names, by id (e.g. tubes:block/chassis). */
public record Material(Identifier texture) {
    /** A material resolved to its atlas sprite. */
    public record Baked(TextureAtlasSprite sprite, boolean forceTranslucent) {
    }
}
