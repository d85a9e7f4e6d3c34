/*
 * Builds the rotation that seats the brush on a surface by forming an orthonormal frame from the
 * surface normal and a front direction. For the front it falls back from the view to the up vector
 * to a fixed world axis until one is not parallel to the normal.
 */
package dev.elrerel.hematic.core;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix3f;
import org.joml.Quaternionf;

/** Orients the brush model on a surface: its up axis along the normal, its front toward the viewer. */
public final class BrushPose {
    public static Quaternionf rotation(Vec3 normal, Vec3 view, Vec3 up) {
        Vec3 y = normal.normalize();
        // The front is the reversed view flattened into the surface plane. Looking straight at the
        // surface leaves nothing to flatten, so up is flattened instead, and then any axis not
        // along the normal.
        Vec3 z = flatten(view.scale(-1), y);
        // Looking straight down at a floor, normal (0, 1, 0) and view (0, -1, 0) flatten to
        // nothing, so the up vector supplies the front.
        if (z == null) z = flatten(up, y);
        // World x is used unless the normal lies within about 26 degrees of it (|y.x| >= 0.9), and
        // then world z is used; a normal of (1, 0, 0) thus gets front (0, 0, 1).
        if (z == null) z = flatten(Math.abs(y.x) < .9 ? new Vec3(1, 0, 0) : new Vec3(0, 0, 1), y);
        Vec3 x = y.cross(z);
        // Columns are where the model's x, y and z axes end up.
        return new Matrix3f((float) x.x, (float) x.y, (float) x.z, (float) y.x, (float) y.y, (float) y.z,
                (float) z.x, (float) z.y, (float) z.z).getNormalizedRotation(new Quaternionf());
    }

    /** The part of v across the normal, as a unit vector, or null when almost none is left. */
    private static Vec3 flatten(Vec3 v, Vec3 normal) {
        Vec3 flat = v.subtract(normal.scale(v.dot(normal)));
        // A squared length under 1e-6 means a leftover shorter than 0.001, too short to normalize
        // reliably.
        return flat.lengthSqr() < 1.0e-6 ? null : flat.normalize();
    }

    private BrushPose() {}
}
