// Stand-in for Sable's SubLevel, a moving body of blocks: the members the mod calls, not the real class.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.BoundingBox3d;
import dev.ryanhcode.sable.companion.math.Pose3d;
import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import java.util.UUID;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniond;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * A body whose blocks sit in its plot, a region of its level's own block space; its pose places
 * that space in the world. Velocities are in blocks and radians per second, in world axes.
 */
public abstract class SubLevel {
    private final Level level;
    private final UUID id;
    private final LevelPlot plot;
    private final Pose3d logicalPose;
    private final Pose3d lastPose;
    private final Vector3d linearVelocity = new Vector3d();
    private final Vector3d angularVelocity = new Vector3d();
    private boolean removed;

    protected SubLevel(Level level, UUID id, LevelPlot plot, Pose3dc pose) {
        this.level = level;
        this.id = id;
        this.plot = plot;
        this.logicalPose = new Pose3d(pose);
        this.lastPose = new Pose3d(pose);
        plot.setSubLevel(this);
    }

    public Level getLevel() {
        return level;
    }

    public UUID getUniqueId() {
        return id;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    /** The pose now; changing it moves the body. */
    public Pose3d logicalPose() {
        return logicalPose;
    }

    /** The pose at the start of the last step. */
    public Pose3d lastPose() {
        return lastPose;
    }

    public Vector3d getLinearVelocity() {
        return linearVelocity;
    }

    public boolean isRemoved() {
        return removed;
    }

    /** Called by the container once the body is gone. */
    public void markRemoved() {
        removed = true;
    }

    /** Velocity of the body at a point of its own space, stored in dest. */
    public Vector3d getVelocity(Vector3dc local, Vector3d dest) {
        Vector3d arm = logicalPose.transformPosition(new Vector3d(local)).sub(logicalPose.position());
        return angularVelocity.cross(arm, dest).add(linearVelocity);
    }

    /** Moves the pose by the velocities over dt seconds, keeping the old pose as lastPose. */
    public void step(double dt) {
        lastPose.set(logicalPose);
        logicalPose.position().fma(dt, linearVelocity);
        double rate = angularVelocity.length();
        if (rate > 0) {
            logicalPose.orientation().premul(new Quaterniond().fromAxisAngleRad(
                    angularVelocity.x / rate, angularVelocity.y / rate, angularVelocity.z / rate, rate * dt)).normalize();
        }
    }

    /** World box around the plot's blocks in the current pose, or null when the plot holds none. */
    public BoundingBox3d boundingBox() {
        BoundingBox3d local = plot.getLocalBounds();
        if (local == null) return null;
        double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
        for (int i = 0; i < 8; i++) {
            Vec3 c = logicalPose.transformPosition(new Vec3((i & 1) == 0 ? local.minX : local.maxX,
                    (i & 2) == 0 ? local.minY : local.maxY, (i & 4) == 0 ? local.minZ : local.maxZ));
            minX = Math.min(minX, c.x);
            minY = Math.min(minY, c.y);
            minZ = Math.min(minZ, c.z);
            maxX = Math.max(maxX, c.x);
            maxY = Math.max(maxY, c.y);
            maxZ = Math.max(maxZ, c.z);
        }
        return new BoundingBox3d(minX, minY, minZ, maxX, maxY, maxZ);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{" + id + ", plot " + plot.getOrigin() + "}";
    }
}
