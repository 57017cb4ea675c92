// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.client;

/** How far the current frame is between two game ticks (0..1); the host sets it for each frame. */
public class DeltaTracker {
    private float partialTick;

    public float getGameTimeDeltaPartialTick(boolean runsNormally) {
        return partialTick;
    }

    public void setPartialTick(float partialTick) {
        this.partialTick = partialTick;
    }
}
