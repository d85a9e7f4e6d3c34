// Stand-in for the type of Sable.HELPER, lookups of bodies by position: the members the mod calls, not the real class.
package dev.ryanhcode.sable;

import dev.ryanhcode.sable.api.sublevel.SubLevelContainer;
import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.sublevel.SubLevel;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.Position;
import net.minecraft.core.Vec3i;
import net.minecraft.util.Mth;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/** Positions given here are in the level's block space, where a body's blocks sit in its plot. */
public final class SableHelper {
    SableHelper() {
    }

    /** The body whose plot holds the block, or null. */
    public SubLevel getContaining(Level level, Vec3i pos) {
        return getContaining(level, pos.getX() >> 4, pos.getZ() >> 4);
    }

    /** The body whose plot holds the point, or null. */
    public SubLevel getContaining(Level level, Position pos) {
        return getContaining(level, Mth.floor(pos.x()) >> 4, Mth.floor(pos.z()) >> 4);
    }

    public SubLevel getContaining(Level level, ChunkPos chunk) {
        return getContaining(level, chunk.x, chunk.z);
    }

    private static SubLevel getContaining(Level level, int chunkX, int chunkZ) {
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        LevelPlot plot = container == null ? null : container.getPlot(chunkX, chunkZ);
        return plot == null ? null : plot.getSubLevel();
    }

    /** World velocity, in blocks per second, of the body at a point of its plot; zero outside any body. */
    public Vector3d getVelocity(Level level, Vector3dc pos, Vector3d dest) {
        SubLevel body = getContaining(level, Mth.floor(pos.x()) >> 4, Mth.floor(pos.z()) >> 4);
        return body == null ? dest.zero() : body.getVelocity(pos, dest);
    }

    /** The bodies whose world box meets the given world box. */
    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3d box) {
        List<SubLevel> found = new ArrayList<>();
        SubLevelContainer container = SubLevelContainer.getContainer(level);
        if (container == null) return found;
        for (SubLevel body : container.getAllSubLevels()) {
            BoundingBox3d bounds = body.boundingBox();
            if (bounds != null && bounds.intersects(box)) found.add(body);
        }
        return found;
    }
}
