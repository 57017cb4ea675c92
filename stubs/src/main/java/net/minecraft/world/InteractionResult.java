// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.world;

/** What came of using an item or a block. */
public enum InteractionResult {
    SUCCESS,
    CONSUME,
    PASS,
    FAIL,
    TRY_WITH_EMPTY_HAND;

    public boolean consumesAction() {
        return this == SUCCESS || this == CONSUME;
    }
}
