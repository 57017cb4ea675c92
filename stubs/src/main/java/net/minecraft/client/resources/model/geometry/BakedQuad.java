// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.resources.model.geometry;

import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.client.model.quad.BakedColors;
import net.neoforged.neoforge.client.model.quad.BakedNormals;
import org.joml.Vector3fc;

/** One baked face: four positions (block units), packed UVs (see UVPair), its face, material, normals, colours. */
public record BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                        long packedUV0, long packedUV1, long packedUV2, long packedUV3,
                        Direction direction, MaterialInfo materialInfo, BakedNormals bakedNormals, BakedColors bakedColors) {
    /** A quad with face normals and no colours of its own. */
    public BakedQuad(Vector3fc position0, Vector3fc position1, Vector3fc position2, Vector3fc position3,
                     long packedUV0, long packedUV1, long packedUV2, long packedUV3, Direction direction, MaterialInfo materialInfo) {
        this(position0, position1, position2, position3, packedUV0, packedUV1, packedUV2, packedUV3,
                direction, materialInfo, BakedNormals.UNSPECIFIED, BakedColors.DEFAULT);
    }

    public Vector3fc position(int vertex) {
        return switch (vertex) {
            case 0 -> position0;
            case 1 -> position1;
            case 2 -> position2;
            case 3 -> position3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public long packedUV(int vertex) {
        return switch (vertex) {
            case 0 -> packedUV0;
            case 1 -> packedUV1;
            case 2 -> packedUV2;
            case 3 -> packedUV3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }

    public float u(int vertex) {
        return UVPair.unpackU(packedUV(vertex));
    }

    public float v(int vertex) {
        return UVPair.unpackV(packedUV(vertex));
    }

    /** How a quad is shaded: its material, transparency, tint index, layer override, light emission and shading. */
    public record MaterialInfo(Material.Baked material, SpriteContents.Transparency transparency, int tintIndex,
                               RenderType renderType, int lightEmission, boolean shade) {
        public static MaterialInfo of(Material.Baked material, SpriteContents.Transparency transparency, int tintIndex,
                                      RenderType renderType, int lightEmission, boolean shade) {
            return new MaterialInfo(material, transparency, tintIndex, renderType, lightEmission, shade);
        }

        public TextureAtlasSprite sprite() {
            return material.sprite();
        }

    }
}
