// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world.level.saveddata;

/** Data a level keeps beside its chunks, saved when marked dirty. */
public abstract class SavedData {
    private boolean dirty;

    public void setDirty() {
        setDirty(true);
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDirty() {
        return dirty;
    }
}
