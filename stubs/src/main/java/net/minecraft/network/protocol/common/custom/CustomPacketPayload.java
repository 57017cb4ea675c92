// Stand-in for Minecraft, written from what the Tubes mod calls.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod's own network message. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The message's id. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
