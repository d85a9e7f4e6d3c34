/*
 * Draws drops in flight by sending camera-facing quads to a Sink, four vertices per quad. Each
 * render call first runs prepare, which links each drop of a jet to the drop that follows it,
 * keeps those links in shared static state, and rebuilds them only when a hash of the list
 * changes. Each visible drop is then drawn either as a ribbon to its linked successor or as a bead
 * with an optional tail. Calling clear drops the cached links.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.core.Ballistics.Drop;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.world.phys.Vec3;

/// Builds camera-facing geometry for drops in flight.
///
/// Consecutive drops of the same jet are joined by ribbons. Every other drop
/// is drawn as a bead, with a thin tail quad behind it when it moves fast.
public final class LiquidMesh {
    /**
     * Maps each drop to the next drop of its jet. Keys are compared by reference, so two drops
     * with equal fields stay separate.
     */
    private static final IdentityHashMap<Drop, Drop> NEXT = new IdentityHashMap<>();
    /**
     * Hash of the list that NEXT was last built from. It is zero after clear.
     */
    private static int topology;

    private static void prepare(List<Drop> drops) {
        // The hash mixes the list size with each drop's identity, whether it is delayed, and its
        // age. Links are rebuilt whenever a drop appears, leaves, is released or ages.
        int hash = drops.size();
        for (Drop d : drops)
            hash = 31 * hash + System.identityHashCode(d) + (d.delay > 0 ? 7 : 0) + d.age;
        if (hash == topology) return;
        topology = hash;
        NEXT.clear();
        HashMap<Long, List<Drop>> jets = new HashMap<>();
        // Only drops that belong to a jet, have been released, and have an age from 1 to 16 can be
        // linked.
        for (Drop d : drops)
            if (d.jet != 0 && d.delay == 0 && d.age > 0 && d.age < 17)
                jets.computeIfAbsent(d.jet, k -> new ArrayList<>()).add(d);
        for (List<Drop> list : jets.values()) {
            // Sorting by link puts consecutive drops of a jet next to each other.
            list.sort(Comparator.comparingInt(d -> d.link));
            for (int i = 0; i + 1 < list.size(); i++) {
                Drop a = list.get(i);
                Drop c = list.get(i + 1);
                // Links are joined only when their numbers follow directly (4 then 5, not 4 then
                // 6) and the earlier drop is younger than 14.
                if (c.link == a.link + 1 && a.age < 14) NEXT.put(a, c);
            }
        }
    }

    public interface Sink {
        void vertex(Vec3 position, Vec3 normal, float u, float v, float shade, int light);

        /// Called before each drop is drawn, with that drop's pigment.
        default void pigment(int id) {
        }
    }

    public static void render(List<Drop> drops, float partial, ToIntFunction<Vec3> light, Sink sink) {
        render(drops, partial, 1, false, new Vec3(1.65, 1.6, 2.7), true, light, sink);
    }

    public static void render(List<Drop> drops, float partial, int detail, boolean extrudedBeads, Vec3 camera,
            boolean simplifyDistant, ToIntFunction<Vec3> light, Sink sink) {
        prepare(drops);
        for (Drop d : drops) {
            // Delayed drops are skipped, and so are anchored drops that have not yet aged.
            if (d.delay > 0 || (d.age <= 0 && d.anchored)) continue;
            sink.pigment(d.pigment);
            Vec3 p = point(d, partial);
            double distance = p.distanceToSqr(camera);
            // Distances are compared squared, so a drop more than 96 units from the camera is
            // skipped.
            if (distance > 96.0 * 96.0) continue;
            // When simplifyDistant is set, small free drops (volume under 0.08) between 32 and 96
            // units away are also skipped.
            if (simplifyDistant && distance > 32.0 * 32.0 && d.jet == 0 && d.volume < 0.08) continue;
            Drop next = NEXT.get(d);
            boolean chain = false;
            // Width grows with the cube root of volume. A volume of 0.125 gives 0.003 + 0.5 ×
            // 0.014 = 0.010, and the result is clamped to 0.005 to 0.026.
            float width = (float) Math.clamp(0.003 + Math.cbrt(d.volume) * 0.014, 0.005, 0.026);
            if (next != null) {
                Vec3 q = point(next, partial);
                // A ribbon is drawn only when the successor is within about 0.95 units. Otherwise
                // the drop falls back to a bead.
                if (p.distanceToSqr(q) < 0.9) {
                    ribbon(p, q, width, camera, light.applyAsInt(p), sink);
                    chain = true;
                }
            }
            if (!chain) bead(d, p, width, extrudedBeads, camera, light.applyAsInt(p), sink);
        }
    }

    /// Renders an isolated drop as a billboard facing the camera.
    ///
    /// Current velocity supplies its axis, so elongated beads remain oriented
    /// in flight; fast drops also get a thinner tail quad.
    public static void bead(Drop d, Vec3 p, float width, boolean extrudedBeads, Vec3 camera, int light, Sink sink) {
        Vec3 velocity = new Vec3(d.vx, d.vy, d.vz);
        double speed = velocity.length();
        // A drop that is almost still points straight down.
        Vec3 axis = speed < 1.0E-4 ? new Vec3(0.0, -1.0, 0.0) : velocity.scale(1.0 / speed);
        Vec3 view = camera.subtract(p).normalize();
        Vec3 side = axis.cross(view);
        // When the axis points along the view line, the cross product vanishes, so the X axis is
        // used instead.
        if (side.lengthSqr() < 1.0E-4) side = new Vec3(1.0, 0.0, 0.0);
        side = side.normalize();
        Vec3 up = view.cross(side).normalize();
        // The half-length grows with speed, up to 60%. A speed of 0.2 gives 1.3 times the width,
        // and any speed of 0.4 or more gives 1.6 times.
        Vec3 a = side.scale(width), b = (extrudedBeads ? up : axis).scale(width * (1.0 + Math.min(0.6, speed * 1.5)));
        quad(p.subtract(a).subtract(b), p.add(a).subtract(b), p.add(a).add(b), p.subtract(a).add(b), view, light,
                sink);
        // The tail is 0.75 × speed long, capped at 0.32, and drawn only when it is at least 1.2
        // widths. A width of 0.01 at speed 0.02 gives 0.015, so it is drawn.
        double tail = Math.clamp(speed * 0.75, 0.0, 0.32);
        if (tail < width * 1.2) return;
        Vec3 p0 = p.subtract(axis.scale(tail + width));
        // The tail quad is centred halfway back along the axis and runs from the drop to tail +
        // width behind it.
        Vec3 center = p.subtract(axis.scale((tail + width) * 0.5));
        Vec3 thin = side.scale(width * 0.45), stretch = axis.scale((tail + width) * 0.5);
        quad(center.subtract(thin).subtract(stretch), center.add(thin).subtract(stretch),
                center.add(thin).add(stretch), center.subtract(thin).add(stretch), view, light, sink);
    }

    private static Vec3 point(Drop d, float t) {
        // Interpolates linearly from the previous position to the current one by the partial tick.
        return new Vec3(d.ox + (d.x - d.ox) * t, d.oy + (d.y - d.oy) * t, d.oz + (d.z - d.oz) * t);
    }

    private static void ribbon(Vec3 a, Vec3 b, double width, Vec3 camera, int light, Sink sink) {
        Vec3 axis = b.subtract(a);
        Vec3 view = camera.subtract(a).normalize();
        Vec3 side = axis.cross(view).normalize().scale(width);
        // Nothing is drawn when the segment has no length or points at the camera.
        if (side.lengthSqr() < 1.0E-10) return;
        quad(a.subtract(side), a.add(side), b.add(side), b.subtract(side), view, light, sink);
    }

    private static void quad(Vec3 a, Vec3 b, Vec3 c, Vec3 d, Vec3 n, int light, Sink sink) {
        // Corners get UVs round the unit square and a shade of 1.
        sink.vertex(a, n, 0, 0, 1, light);
        sink.vertex(b, n, 1, 0, 1, light);
        sink.vertex(c, n, 1, 1, 1, light);
        sink.vertex(d, n, 0, 1, 1, light);
    }

    public static void clear() {
        NEXT.clear();
        topology = 0;
    }

    private LiquidMesh() {
    }
}
