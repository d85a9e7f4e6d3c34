// Stand-in for Sable's read-only pose of a body: the members the mod calls, not the real interface.
package dev.ryanhcode.sable.companion.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Quaterniondc;
import org.joml.Vector3d;
import org.joml.Vector3dc;

/**
 * Places a body's own block space in the world: the point {@link #rotationPoint()} of that space is
 * turned by {@link #orientation()} and lands at {@link #position()}.
 */
public interface Pose3dc {
    Vector3dc position();

    Quaterniondc orientation();

    Vector3dc rotationPoint();

    /** Maps a point of the body's space into the world, in place. */
    default Vector3d transformPosition(Vector3d point) {
        return orientation().transform(point.sub(rotationPoint())).add(position());
    }

    /** Maps a world point into the body's space, in place. */
    default Vector3d transformPositionInverse(Vector3d point) {
        return orientation().transformInverse(point.sub(position())).add(rotationPoint());
    }

    default Vec3 transformPosition(Vec3 point) {
        Vector3d v = transformPosition(new Vector3d(point.x, point.y, point.z));
        return new Vec3(v.x, v.y, v.z);
    }

    default Vec3 transformPositionInverse(Vec3 point) {
        Vector3d v = transformPositionInverse(new Vector3d(point.x, point.y, point.z));
        return new Vec3(v.x, v.y, v.z);
    }
}
