/*
 * Turns a Better Combat attack animation id and the view into a unit strike direction with a
 * horizontal tangent, and finds where an aimed or swept hit meets a box. animation works in a
 * yaw-only frame. The contact methods try AABB.clip first and otherwise take the box point nearest
 * the ray or segment. Vectors pass through unit, which always returns a unit vector with +z as the
 * last fallback.
 */
package dev.elrerel.hematic.core;

import java.util.Arrays;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Strike directions derived from Better Combat attack animations. */
public final class MeleeStrike {
    public record Motion(Vec3 direction, Vec3 tangent, boolean slash, boolean heavy) {}

    /**
     * Returns null for a null id, an id without the bettercombat: prefix, or an unlisted
     * animation; view must not be null. mirrored negates the sideways component, so mirrored
     * swings sweep the other way.
     */
    public static Motion animation(String id, Vec3 view, boolean mirrored) {
        if (id == null || !id.startsWith("bettercombat:")) return null;
        var path  = id.substring("bettercombat:".length());
        // Only yaw shapes the frame; when looking straight up or down the horizontal part vanishes
        // and front falls back to +z.
        var front = unit(new Vec3(view.x, 0, view.z), new Vec3(0, 0, 1));
        var right = new Vec3(-front.z, 0, front.x);
        double s  = mirrored ? -1 : 1;
        var arc   = true;
        var heavy = false;
        Vec3 m;
        switch (path) {
            // A right-hand horizontal slash travels against right with a slight forward lean:
            // front (0,0,1) with s = 1 gives (1,0,0.28), normalised to about (0.963,0,0.270).
            case "one_handed_slash_horizontal_right", "two_handed_slash_horizontal_right",
                 "one_handed_slash_switch_blade_right", "one_handed_swipe_horizontal_right" ->
                    m = right.scale(-s).add(front.scale(.28));
            case "one_handed_slash_horizontal_left", "two_handed_slash_horizontal_left",
                 "one_handed_slash_switch_blade_left" -> m = right.scale(s).add(front.scale(.28));
            case "two_handed_slash_vertical_right" -> m = right.scale(-.55 * s).add(0, -1, 0).add(front.scale(.30));
            case "two_handed_slash_vertical_left" -> m = right.scale(.55 * s).add(0, -1, 0).add(front.scale(.30));
            case "one_handed_uppercut_right" -> m = right.scale(-.35 * s).add(0, 1, 0).add(front.scale(.35));
            case "one_handed_stab", "one_handed_stab_mounted", "two_handed_stab_left",
                 "two_handed_stab_right", "dual_handed_stab", "one_handed_punch" -> {
                m = unit(view, front); arc = false; }
            case "one_handed_slam", "two_handed_slam", "one_handed_slam_instant", "two_handed_slam_heavy" -> {
                m = front.scale(.35).add(0, -1, 0); arc = false; heavy = true; }
            default -> { return null; }
        }
        m = unit(m, front);
        // The tangent is m crossed with up, that is (-m.z, 0, m.x), about (-0.270,0,0.963) for the
        // slash above; a purely vertical m falls back to right.
        return new Motion(m, tangent(m, right), arc, heavy);
    }

    /** Aimed contact on the box, with the ray's closest approach when it misses. */
    public static Vec3 aimedContact(AABB box, Vec3 eye, Vec3 view) {
        var direction = unit(view, box.getCenter().subtract(eye));
        // The segment must reach past the box: an eye 3 from the centre of a box whose getSize()
        // is 1 gives 3 + 2 + 1 = 6.
        var range     = eye.distanceTo(box.getCenter()) + box.getSize() * 2 + 1.0;
        return box.clip(eye, eye.add(direction.scale(range)))
            .orElseGet(() -> nearestRayContact(box, eye, direction, range));
    }

    /** Exact ray-to-box distance: split the ray at the slab boundaries, minimise per interval, then eye + direction * t. */
    private static Vec3 nearestRayContact(AABB box, Vec3 eye, Vec3 direction, double range) {
        final double[] from = {eye.x, eye.y, eye.z};
        final double[] along = {direction.x, direction.y, direction.z};
        final double[] min = {box.minX, box.minY, box.minZ};
        final double[] max = {box.maxX, box.maxY, box.maxZ};
        // There are at most eight cut points: the two ends, plus one entry and one exit per axis.
        final var boundaries = new double[8];
        int boundaryCount = 0;
        boundaries[boundaryCount++] = 0.0;
        boundaries[boundaryCount++] = range;
        for (int axis = 0; axis < 3; axis++) {
            if (Math.abs(along[axis]) <= 1.0e-10) continue;
            double entry = (min[axis] - from[axis]) / along[axis];
            double exit  = (max[axis] - from[axis]) / along[axis];
            if (entry > 0.0 && entry < range) boundaries[boundaryCount++] = entry;
            if (exit  > 0.0 && exit  < range) boundaries[boundaryCount++] = exit;
        }
        Arrays.sort(boundaries, 0, boundaryCount);
        double bestDistance2 = Double.POSITIVE_INFINITY;
        double bestDistance = 0;
        for (int i = 1; i < boundaryCount; i++) {
            double start  = boundaries[i - 1];
            double finish = boundaries[i];
            // Between cut points each axis stays on one side of its slab, so the midpoint decides
            // which face, if any, that axis measures to. The squared distance is then a quadratic
            // in t with its minimum at -b/a.
            double middle = (start + finish) * 0.5;
            double a = 0.0;
            double b = 0.0;
            for (int axis = 0; axis < 3; axis++) {
                double p = from[axis] + along[axis] * middle;
                if (p >= min[axis] && p <= max[axis]) continue;
                double face = p < min[axis] ? min[axis] : max[axis];
                a += along[axis] * along[axis];
                b += along[axis] * (from[axis] - face);
            }
            // The minimum is clamped into the interval. When no axis lies outside, the distance is
            // flat and start is taken.
            double t = a > 1.0e-12 ? Math.max(start, Math.min(finish, -b / a)) : start;
            double distance2 = 0.0;
            for (int axis = 0; axis < 3; axis++) {
                double p = from[axis] + along[axis] * t;
                double miss = p < min[axis] ? min[axis] - p
                    : p > max[axis] ? p - max[axis] : 0.0;
                distance2 += miss * miss;
            }
            if (distance2 < bestDistance2) { bestDistance2 = distance2; bestDistance = t; }
        }
        return clamp(box, eye.add(direction.scale(bestDistance)));
    }

    /** Clipped point when the sweep crosses the box; otherwise the segment point nearest the centre, clamped into the box. */
    public static Vec3 sweptContact(AABB box, Vec3 from, Vec3 to) {
        return box.clip(from, to).orElseGet(() -> {
            var step = to.subtract(from);
            var center = box.getCenter();
            // Projects the box centre onto the segment, clamped to its ends: from (0,0,0), to
            // (2,0,0) and centre (1,1,0) give t = 2/4 = 0.5. A near-zero segment uses t = 1, the
            // end point.
            double t = step.lengthSqr() > 1.0e-8
                ? Math.max(0, Math.min(1, center.subtract(from).dot(step) / step.lengthSqr()))
                : 1.0;
            return clamp(box, from.add(step.scale(t)));
        });
    }

    public static Vec3 clamp(AABB b, Vec3 p) {
        return new Vec3(Math.max(b.minX, Math.min(b.maxX, p.x)),
            Math.max(b.minY, Math.min(b.maxY, p.y)), Math.max(b.minZ, Math.min(b.maxZ, p.z)));
    }

    public static Vec3 tangent(Vec3 motion, Vec3 fallback) {
        return unit(motion.cross(new Vec3(0, 1, 0)), unit(fallback, new Vec3(1, 0, 0)));
    }

    public static Vec3 unit(Vec3 value, Vec3 fallback) {
        if (finite(value) && value.lengthSqr() > 1.0e-8) return value.normalize();
        return finite(fallback) && fallback.lengthSqr() > 1.0e-8 ? fallback.normalize() : new Vec3(0, 0, 1);
    }

    public static boolean finite(Vec3 value) {
        return value != null && Double.isFinite(value.x) && Double.isFinite(value.y) && Double.isFinite(value.z);
    }

    private MeleeStrike() {}
}
