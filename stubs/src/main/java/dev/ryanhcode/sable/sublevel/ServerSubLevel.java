// Stand-in for Sable's server-side SubLevel: the members the mod calls, not the real class.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;
import net.minecraft.server.level.ServerLevel;

public class ServerSubLevel extends SubLevel {
    private final Set<UUID> trackingPlayers = new LinkedHashSet<>();

    public ServerSubLevel(ServerLevel level, UUID id, LevelPlot plot, Pose3dc pose) {
        super(level, id, plot, pose);
    }

    @Override
    public ServerLevel getLevel() {
        return (ServerLevel) super.getLevel();
    }

    /** The players that were sent this body, kept by the tracking system. */
    public Set<UUID> getTrackingPlayers() {
        return trackingPlayers;
    }
}
