// Stand-in for FML's FMLClientSetupEvent: client setup; enqueued work runs on the main thread after it.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class FMLClientSetupEvent extends Event implements IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    /**
     * Returns nothing, where FML's enqueueWork returns a CompletableFuture.
     */
    public void enqueueWork(Runnable task) {
        work.add(task);
    }

    /** Runs the enqueued work, as the loader does once every mod has seen the event. */
    public void runWork() {
        work.forEach(Runnable::run);
    }
}
