// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

/** A block's outline as a union of boxes, in block units. */
public final class VoxelShape {
    public static final VoxelShape EMPTY = new VoxelShape(List.of());
    public static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private final List<AABB> boxes;

    private VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    /** A box given in sixteenths of a block, as block models are. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return new VoxelShape(List.of(new AABB(x1 / 16, y1 / 16, z1 / 16, x2 / 16, y2 / 16, z2 / 16)));
    }

    public VoxelShape or(VoxelShape other) {
        List<AABB> all = new ArrayList<>(boxes);
        all.addAll(other.boxes);
        return new VoxelShape(all);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }
}
