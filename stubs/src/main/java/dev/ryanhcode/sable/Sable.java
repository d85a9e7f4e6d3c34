// Stand-in for the Sable physics mod's entry class: the members the mod calls, not the real class.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;

public final class Sable {
    public static final SableHelper HELPER = new SableHelper();
    private static final Set<IEventBus> REGISTERED = Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    private Sable() {
    }

    /**
     * For the host's loader when "sable" is present: steps each server level's bodies after its
     * tick, and forgets a level's bodies when it unloads.
     */
    public static void register(IEventBus gameBus) {
        if (!REGISTERED.add(gameBus)) return;
        gameBus.addListener(LevelTickEvent.Post.class, event -> {
            if (event.getLevel() instanceof ServerLevel level) SubLevelContainer.getContainer(level).tick();
        });
        gameBus.addListener(LevelEvent.Unload.class, event -> SubLevelContainer.unload(event.getLevel()));
    }
}
