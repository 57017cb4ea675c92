// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.core;

/** The way a block faces and which way is its top; one value per pair used here. */
public enum FrontAndTop {
    DOWN_NORTH(Direction.DOWN, Direction.NORTH),
    UP_NORTH(Direction.UP, Direction.NORTH),
    NORTH_UP(Direction.NORTH, Direction.UP),
    SOUTH_UP(Direction.SOUTH, Direction.UP),
    WEST_UP(Direction.WEST, Direction.UP),
    EAST_UP(Direction.EAST, Direction.UP);

    private final Direction front;
    private final Direction top;

    FrontAndTop(Direction front, Direction top) {
        this.front = front;
        this.top = top;
    }

    public Direction front() {
        return front;
    }

    public Direction top() {
        return top;
    }

}
