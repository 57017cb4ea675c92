// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.client.model.quad;

/** The ARGB colour of each of a quad's four vertices; DEFAULT is white (no colour of its own). */
public record BakedColors(int color0, int color1, int color2, int color3) {
    public static final BakedColors DEFAULT = of(0xFFFFFFFF);

    public static BakedColors of(int argb) {
        return new BakedColors(argb, argb, argb, argb);
    }

    public int color(int vertex) {
        return switch (vertex) {
            case 0 -> color0;
            case 1 -> color1;
            case 2 -> color2;
            case 3 -> color3;
            default -> throw new IndexOutOfBoundsException(vertex);
        };
    }
}
