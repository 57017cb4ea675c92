// Stand-in for NeoForge, written from what the Tubes mod calls.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.player.Player;

/** What a payload handler knows: the player on its side, and a way to run work on that side. */
public interface IPayloadContext {
    /** On the server, the sending player; on the client, the client's own player. */
    Player player();

    /** Runs the work on this side's main thread; here that is now. */
    CompletableFuture<Void> enqueueWork(Runnable work);
}
