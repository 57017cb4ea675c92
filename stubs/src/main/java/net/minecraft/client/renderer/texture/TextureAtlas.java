// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.texture;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.resources.Identifier;

/** An atlas sheet: each texture asked for gets its own area, packed row by row. */
public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
    private static final int SIZE = 1024;

    private final Identifier location;
    private final Map<Identifier, TextureAtlasSprite> sprites = new LinkedHashMap<>();
    private int nextX;
    private int nextY;
    private int rowHeight;

    public TextureAtlas(Identifier location) {
        this.location = location;
    }

    public Identifier location() {
        return location;
    }

    /** The sprite for a texture id (e.g. tubes:block/chassis), stitched in on first use. */
    public TextureAtlasSprite getSprite(Identifier name) {
        TextureAtlasSprite sprite = sprites.get(name);
        if (sprite == null) {
            sprite = stitch(SpriteContents.load(name));
            sprites.put(name, sprite);
        }
        return sprite;
    }

    /** Every sprite stitched so far, in the order they were asked for. */
    public Map<Identifier, TextureAtlasSprite> sprites() {
        return Collections.unmodifiableMap(sprites);
    }

    private TextureAtlasSprite stitch(SpriteContents contents) {
        if (nextX + contents.width() > SIZE) {
            nextX = 0;
            nextY += rowHeight;
            rowHeight = 0;
        }
        if (contents.width() > SIZE || nextY + contents.height() > SIZE) {
            throw new IllegalStateException("Atlas " + location + " is full at " + contents.name());
        }
        TextureAtlasSprite sprite = new TextureAtlasSprite(location, contents, SIZE, SIZE, nextX, nextY);
        nextX += contents.width();
        rowHeight = Math.max(rowHeight, contents.height());
        return sprite;
    }
}
