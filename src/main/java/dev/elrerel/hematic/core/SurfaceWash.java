/*
 * Clears liquid and mass from one surface's canvas texels that fall inside any of the given boxes.
 * It returns the total mass removed and the world point of the first texel cleared.
 */
package dev.elrerel.hematic.core;

import dev.elrerel.hematic.SurfaceKey;

import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Clears the canvas texels of one surface that lie inside the given volumes. */
public final class SurfaceWash {
	public record Result(float amount, Vec3 point) {}

	public static Result wash(BloodCanvas canvas, SurfaceKey key, List<AABB> volumes) {
		float amount = 0;
		Vec3 point = null;
		int n = BloodCanvas.N;
		// Test slightly in front of the surface, so a volume resting on its
		// plane still counts.
		final double shellOffset = 0.02;
		Vec3 offset = key.normal().scale(shellOffset);
		// Surface coordinates of each box are measured from this corner, which is pushed off the
		// surface by the same offset.
		Vec3 base = key.point(0, 0).add(offset);
		Direction.Axis alongPlane = key.face().getAxis();
		for (AABB volume : volumes) {
			// Exclusive max faces let a tangent volume and its neighbor
			// jointly cover a shared face without counting it twice.
			double plane = alongPlane == Direction.Axis.X
				? base.x : alongPlane == Direction.Axis.Y ? base.y : base.z;
			double min = plane, max = plane;
			if (alongPlane == Direction.Axis.X) {
				min = volume.minX; max = volume.maxX;
			} else if (alongPlane == Direction.Axis.Y) {
				min = volume.minY; max = volume.maxY;
			} else {
				min = volume.minZ; max = volume.maxZ;
			}
			// The offset plane must fall within [min, max) on the face's axis, or the box misses
			// this surface.
			if (plane < min || plane >= max) continue;
			// u comes from Z on X-facing surfaces and from X otherwise; v comes from Z on Y-facing
			// surfaces and from Y otherwise.
			double u0 = (alongPlane == Direction.Axis.X ? volume.minZ : volume.minX) - (alongPlane == Direction.Axis.X ? base.z : base.x);
			double u1 = (alongPlane == Direction.Axis.X ? volume.maxZ : volume.maxX) - (alongPlane == Direction.Axis.X ? base.z : base.x);
			double v0 = (alongPlane == Direction.Axis.Y ? volume.minZ : volume.minY) - (alongPlane == Direction.Axis.Y ? base.z : base.y);
			double v1 = (alongPlane == Direction.Axis.Y ? volume.maxZ : volume.maxY) - (alongPlane == Direction.Axis.Y ? base.z : base.y);
			// The range keeps texels whose centres (x + 0.5) / n lie in [u0, u1). If n is 16, u0
			// 0.25 and u1 0.5 give ceil(3.5) = 4 through ceil(7.5) - 1 = 7. The range is clamped
			// to the canvas and is empty when the box misses it.
			int xa = Math.max(0, (int) Math.ceil(u0 * n - 0.5));
			int xb = Math.min(n - 1, (int) Math.ceil(u1 * n - 0.5) - 1);
			int ya = Math.max(0, (int) Math.ceil(v0 * n - 0.5));
			int yb = Math.min(n - 1, (int) Math.ceil(v1 * n - 0.5) - 1);
			for (int y = ya; y <= yb; y++) {
				for (int x = xa; x <= xb; x++) {
					int index = x + y * n;
					float value = canvas.mass[index];
					// Cleared texels hold zero mass, so a texel under overlapping boxes is counted
					// once.
					if (value <= 0) continue;
					amount += value;
					canvas.liquid[index] = 0;
					canvas.mass[index] = 0;
					if (point == null) point = key.point((x + 0.5) / n, (y + 0.5) / n).add(offset);
				}
			}
		}
		// revision is raised only when some mass was actually removed.
		if (amount > 0) canvas.revision++;
		return new Result(amount, point);
	}

	public static boolean contains(List<AABB> boxes, Vec3 point) {
		for (AABB box : boxes) if (box.contains(point)) return true;
		return false;
	}

	private SurfaceWash() {}
}
