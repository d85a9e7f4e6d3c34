// Stand-in for NeoForge's IPayloadContext: who a payload came to or from.
package net.neoforged.neoforge.network.handling;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    Player player();

    /** Runs the task on the game thread; the host handles payloads there already. */
    default void enqueueWork(Runnable task) {
        // This runs the task at once and returns nothing, while NeoForge queues it and returns a
        // CompletableFuture.
        task.run();
    }
}
