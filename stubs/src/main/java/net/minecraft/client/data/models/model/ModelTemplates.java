// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client.data.models.model;

import java.util.Optional;
import net.minecraft.resources.Identifier;

/** The game's own model templates. */
public final class ModelTemplates {
    private ModelTemplates() {
    }

    /** A flat item drawn from its layer0 texture. */
    public static final ModelTemplate FLAT_ITEM = new ModelTemplate(Optional.of(Identifier.withDefaultNamespace("item/generated")), TextureSlot.LAYER0);
}
