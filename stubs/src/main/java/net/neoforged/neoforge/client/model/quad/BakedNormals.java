// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.model.quad;

/** Per-vertex normals of a quad; the stand-in has only UNSPECIFIED: each vertex takes the quad's face normal. */
public final class BakedNormals {
    public static final BakedNormals UNSPECIFIED = new BakedNormals();

    private BakedNormals() {
    }
}
