// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.renderer.texture;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import javax.imageio.ImageIO;
import net.minecraft.resources.Identifier;

/**
 * A texture's size and transparency, read from assets/NS/textures/PATH.png on the class path.
 * A texture with no file is the 16x16 "missing" texture.
 */
public record SpriteContents(Identifier name, int width, int height, Transparency transparency, boolean missing) {
    /** Whether a texture's pixels are all opaque, some fully clear, or some partly clear. */
    public enum Transparency {
        NONE, TRANSPARENT, TRANSLUCENT
    }

    public static SpriteContents load(Identifier name) {
        String file = "assets/" + name.getNamespace() + "/textures/" + name.getPath() + ".png";
        try (InputStream in = SpriteContents.class.getClassLoader().getResourceAsStream(file)) {
            BufferedImage image = in == null ? null : ImageIO.read(in);
            if (image == null) {
                return new SpriteContents(name, 16, 16, Transparency.NONE, true);
            }
            Transparency transparency = Transparency.NONE;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    int alpha = image.getRGB(x, y) >>> 24;
                    if (alpha > 0 && alpha < 255) {
                        transparency = Transparency.TRANSLUCENT;
                    } else if (alpha == 0 && transparency == Transparency.NONE) {
                        transparency = Transparency.TRANSPARENT;
                    }
                }
            }
            return new SpriteContents(name, image.getWidth(), image.getHeight(), transparency, false);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read texture " + file, e);
        }
    }
}
