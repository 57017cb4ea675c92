// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models.blockstates;

import com.google.gson.JsonObject;
import net.minecraft.client.data.models.MultiVariant;
import net.minecraft.world.level.block.Block;

/** A block state definition that picks a variant by state; dispatch() gives every state the same one. */
public final class MultiVariantGenerator implements BlockStateGenerator {
    private final Block block;
    private final MultiVariant variant;

    private MultiVariantGenerator(Block block, MultiVariant variant) {
        this.block = block;
        this.variant = variant;
    }

    public static MultiVariantGenerator dispatch(Block block, MultiVariant variant) {
        return new MultiVariantGenerator(block, variant);
    }

    @Override
    public Block block() {
        return block;
    }

    /** {"variants": {"": variant}}: the empty key matches every state. */
    @Override
    public JsonObject toJson() {
        JsonObject variants = new JsonObject();
        variants.add("", variant.toJson());
        JsonObject json = new JsonObject();
        json.add("variants", variants);
        return json;
    }
}
