// Stand-in for Sable's SubLevelContainer, the bodies of one level: the members the mod calls, not the real class.
package dev.ryanhcode.sable.api.sublevel;

import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import dev.ryanhcode.sable.sublevel.storage.SubLevelRemovalReason;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;

/** One per level, made on first use; a server level's is a ServerSubLevelContainer. */
public class SubLevelContainer {
    private static final Map<Level, SubLevelContainer> CONTAINERS = new WeakHashMap<>();
    private final Level level;
    private final Map<UUID, SubLevel> subLevels = new LinkedHashMap<>();
    private final List<SubLevelObserver> observers = new CopyOnWriteArrayList<>();

    protected SubLevelContainer(Level level) {
        this.level = level;
    }

    /** The level's container, or null for no level. */
    public static SubLevelContainer getContainer(Level level) {
        if (level instanceof ServerLevel server) return getContainer(server);
        if (level == null) return null;
        synchronized (CONTAINERS) {
            return CONTAINERS.computeIfAbsent(level, SubLevelContainer::new);
        }
    }

    public static ServerSubLevelContainer getContainer(ServerLevel level) {
        if (level == null) return null;
        synchronized (CONTAINERS) {
            return (ServerSubLevelContainer) CONTAINERS.computeIfAbsent(level, l -> new ServerSubLevelContainer((ServerLevel) l));
        }
    }

    /** Forgets the level's container, for when the level unloads. */
    public static void unload(Level level) {
        synchronized (CONTAINERS) {
            CONTAINERS.remove(level);
        }
    }

    public Level getLevel() {
        return level;
    }

    public Collection<SubLevel> getAllSubLevels() {
        return List.copyOf(subLevels.values());
    }

    public SubLevel getSubLevel(UUID id) {
        return subLevels.get(id);
    }

    /** The plot holding the chunk, or null when no body's plot does. */
    public LevelPlot getPlot(ChunkPos chunk) {
        return getPlot(chunk.x, chunk.z);
    }

    public LevelPlot getPlot(int chunkX, int chunkZ) {
        for (SubLevel s : subLevels.values()) if (s.getPlot().contains(chunkX, chunkZ)) return s.getPlot();
        return null;
    }

    public void addObserver(SubLevelObserver observer) {
        observers.add(observer);
    }

    /** Adds a body whose plot no other body holds. */
    public void add(SubLevel subLevel) {
        for (SubLevel s : subLevels.values())
            if (s.getPlot().getOrigin().equals(subLevel.getPlot().getOrigin()))
                throw new IllegalStateException("Plot " + s.getPlot().getOrigin() + " is held by " + s);
        subLevels.put(subLevel.getUniqueId(), subLevel);
        for (SubLevelObserver o : observers) o.onSubLevelAdded(subLevel);
    }

    /** Tells the observers while the body is still here, then lets it go. */
    public void removeSubLevel(SubLevel subLevel, SubLevelRemovalReason reason) {
        if (subLevels.get(subLevel.getUniqueId()) != subLevel) return;
        for (SubLevelObserver o : observers) o.onSubLevelRemoved(subLevel, reason);
        discard(subLevel, reason);
        subLevels.remove(subLevel.getUniqueId());
        subLevel.markRemoved();
    }

    /** What happens to a leaving body's blocks: kept here. */
    protected void discard(SubLevel subLevel, SubLevelRemovalReason reason) {
    }
}
