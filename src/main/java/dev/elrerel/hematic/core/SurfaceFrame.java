/*
 * Maps points and vectors from a local space into world space through an origin and three axes,
 * and back again by projecting onto each axis. A frame that is not moving returns its input
 * unchanged. bounds gives the world box around the unit cell that the axes span from the origin.
 */
package dev.elrerel.hematic.core;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An affine frame: a local origin mapped to a world origin through three
 * axes. A frame that is not moving maps every point and vector to itself.
 */
public record SurfaceFrame(Vec3 local, Vec3 origin, Vec3 x, Vec3 y, Vec3 z, boolean moving) {
	private static final Vec3 X = new Vec3(1, 0, 0);
	private static final Vec3 Y = new Vec3(0, 1, 0);
	private static final Vec3 Z = new Vec3(0, 0, 1);

	public static SurfaceFrame fixed(Vec3 origin) {
		return new SurfaceFrame(origin, origin, X, Y, Z, false);
	}

	public Vec3 point(Vec3 p) {
		if (!moving) return p;
		// The offset is taken from the local origin, then rebuilt as a sum of the three axes added
		// to the world origin.
		double px = p.x - local.x;
		double py = p.y - local.y;
		double pz = p.z - local.z;
		return new Vec3(
			origin.x + x.x * px + y.x * py + z.x * pz,
			origin.y + x.y * px + y.y * py + z.y * pz,
			origin.z + x.z * px + y.z * py + z.z * pz
		);
	}

	public Vec3 vector(Vec3 v) {
		return moving
			? new Vec3(
				x.x * v.x + y.x * v.y + z.x * v.z,
				x.y * v.x + y.y * v.y + z.y * v.z,
				x.z * v.x + y.z * v.y + z.z * v.z
			)
			: v;
	}

	public Vec3 normal(Vec3 n) {
		return vector(n).normalize();
	}

	/** Converts a world-space vector back into the local basis. */
	public Vec3 inverseVector(Vec3 v) {
		// Dividing each dot product by the axis's squared length only gives back the exact
		// coefficient when the axes are mutually orthogonal; the 1.0E-12 floor stops a zero-length
		// axis from dividing by zero.
		return moving
			? new Vec3(
				v.dot(x) / Math.max(1.0E-12, x.lengthSqr()),
				v.dot(y) / Math.max(1.0E-12, y.lengthSqr()),
				v.dot(z) / Math.max(1.0E-12, z.lengthSqr())
			)
			: v;
	}

	public Vec3 inverse(Vec3 p) {
		return moving ? local.add(inverseVector(p.subtract(origin))) : p;
	}

	public AABB bounds() {
		double x0 = origin.x;
		double y0 = origin.y;
		double z0 = origin.z;
		double x1 = x0;
		double y1 = y0;
		double z1 = z0;
		// Corner 0 is the origin, which already seeds the box, so only the other seven corners are
		// visited. This runs whether or not the frame is moving; a fixed frame at (2, 3, 4) yields
		// the box (2, 3, 4) to (3, 4, 5).
		for (int bits = 1; bits < 8; bits++) {
			int fx = bits & 1;
			int fy = (bits >> 1) & 1;
			int fz = (bits >> 2) & 1;
			double px = origin.x + x.x * fx + y.x * fy + z.x * fz;
			double py = origin.y + x.y * fx + y.y * fy + z.y * fz;
			double pz = origin.z + x.z * fx + y.z * fy + z.z * fz;
			x0 = Math.min(x0, px);
			y0 = Math.min(y0, py);
			z0 = Math.min(z0, pz);
			x1 = Math.max(x1, px);
			y1 = Math.max(y1, py);
			z1 = Math.max(z1, pz);
		}
		return new AABB(x0, y0, z0, x1, y1, z1);
	}
}
