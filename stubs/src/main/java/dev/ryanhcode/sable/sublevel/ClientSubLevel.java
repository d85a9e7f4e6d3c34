// Stand-in for Sable's client-side SubLevel: the members the mod calls, not the real class.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.Level;

public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(Level level, UUID id, LevelPlot plot, Pose3dc pose) {
        super(level, id, plot, pose);
    }

    /** The pose to draw at a partial tick: from the last pose (0) to the current one (1). */
    public Pose3dc renderPose(float partial) {
        return new Pose3d(lastPose()).lerp(logicalPose(), partial);
    }
}
