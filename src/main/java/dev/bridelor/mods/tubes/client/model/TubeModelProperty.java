package dev.bridelor.mods.tubes.client.model;

import java.util.Map;

import net.minecraft.core.Direction;
import net.neoforged.neoforge.model.data.ModelProperty;

/**
 * ModelProperty definitions for passing tube data to the model.
 */
public final class TubeModelProperty {

    private TubeModelProperty() {
    }

    /**
     * Shape index (0-63) representing which directions have connections.
     */
    public static final ModelProperty<Integer> SHAPE_INDEX = new ModelProperty<>();

    /**
     * Uses the same bit layout as SHAPE_INDEX, indexed by Direction.ordinal.
     */
    public static final ModelProperty<Integer> TUBE_MASK = new ModelProperty<>();

    /**
     * Uses the same bit layout as SHAPE_INDEX, with bits set for endpoint faces.
     */
    public static final ModelProperty<Integer> ENDPOINT_MASK = new ModelProperty<>();

    public static final ModelProperty<Map<Direction, int[]>> MODULE_COLORS = new ModelProperty<>();
}
