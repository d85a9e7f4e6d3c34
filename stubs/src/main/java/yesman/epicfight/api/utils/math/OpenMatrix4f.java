// Stand-in for Epic Fight's OpenMatrix4f: the members the mod calls, not the real class.
package yesman.epicfight.api.utils.math;

import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;
import org.joml.Vector3f;

/** A 4×4 transform; JOML does the arithmetic. */
public final class OpenMatrix4f {
    private final Matrix4f matrix;

    public OpenMatrix4f() {
        this(new Matrix4f());
    }

    private OpenMatrix4f(Matrix4f matrix) {
        this.matrix = matrix;
    }

    public static OpenMatrix4f translation(Vec3 offset) {
        return new OpenMatrix4f(new Matrix4f().translation((float) offset.x, (float) offset.y, (float) offset.z));
    }

    /** A turn about an axis through the origin, counter-clockwise seen from the axis' tip. */
    public static OpenMatrix4f rotation(Vec3 axis, float degrees) {
        Vector3f unit = axis.toVector3f().normalize();
        return new OpenMatrix4f(new Matrix4f().rotation((float) Math.toRadians(degrees), unit));
    }

    /** This × other, as a new matrix. */
    public OpenMatrix4f mul(OpenMatrix4f other) {
        return new OpenMatrix4f(new Matrix4f(matrix).mul(other.matrix));
    }

    /** In place: this becomes front × this. */
    public OpenMatrix4f mulFront(OpenMatrix4f front) {
        matrix.mulLocal(front.matrix);
        return this;
    }

    /** The same transform seen in a mirror across the x = 0 plane. */
    public OpenMatrix4f mirrored() {
        Matrix4f flip = new Matrix4f().scaling(-1, 1, 1);
        return new OpenMatrix4f(new Matrix4f(flip).mul(matrix).mul(flip));
    }

    /** The point moved by the matrix, translation included. */
    public static Vec3 transform(OpenMatrix4f matrix, Vec3 point) {
        return new Vec3(matrix.matrix.transformPosition(point.toVector3f()));
    }
}
