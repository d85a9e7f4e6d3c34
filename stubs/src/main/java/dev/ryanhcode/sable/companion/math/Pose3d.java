// Stand-in for Sable's mutable pose of a body: the members the mod calls, not the real class.
package dev.ryanhcode.sable.companion.math;

import org.joml.Quaterniond;
import org.joml.Vector3d;

public class Pose3d implements Pose3dc {
    private final Vector3d position = new Vector3d();
    private final Quaterniond orientation = new Quaterniond();
    private final Vector3d rotationPoint = new Vector3d();

    /** The identity pose: the body's space is the world's. */
    public Pose3d() {
    }

    public Pose3d(Pose3dc other) {
        set(other);
    }

    @Override
    public Vector3d position() {
        return position;
    }

    @Override
    public Quaterniond orientation() {
        return orientation;
    }

    @Override
    public Vector3d rotationPoint() {
        return rotationPoint;
    }

    public Pose3d set(Pose3dc other) {
        position.set(other.position());
        orientation.set(other.orientation());
        rotationPoint.set(other.rotationPoint());
        return this;
    }

    /** Moves this pose the fraction t of the way to another: points linearly, orientation by slerp. */
    public Pose3d lerp(Pose3dc to, double t) {
        position.lerp(to.position(), t);
        rotationPoint.lerp(to.rotationPoint(), t);
        orientation.slerp(to.orientation(), t);
        return this;
    }

    @Override
    public String toString() {
        return "Pose3d{position=" + position + ", orientation=" + orientation + ", rotationPoint=" + rotationPoint + "}";
    }
}
