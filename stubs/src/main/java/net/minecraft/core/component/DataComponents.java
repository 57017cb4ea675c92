// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.core.component;

import java.util.List;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.component.CustomData;

/** The data component kinds the game knows. */
public final class DataComponents {
    private DataComponents() {
    }

    public static final DataComponentType<CustomData> CUSTOM_DATA =
        new DataComponentType<>(Identifier.withDefaultNamespace("custom_data"), CustomData.CODEC);

    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_DATA);
}
