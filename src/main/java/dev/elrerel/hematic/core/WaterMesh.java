package dev.elrerel.hematic.core;

import java.util.ArrayList;
import java.util.List;
import java.util.function.ToIntFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Geometry for the water model: one camera-facing quad per {@link WaterDissolve}
 * node, carrying that node's own opacity, plus a flat ring on the surface for
 * young surface clouds. Quads are clipped to the water boxes they lie in.
 *
 * <p>Vertex emission goes through a {@link Sink}, and the quad budget bounds the
 * output of a full pool.</p>
 */
public final class WaterMesh
{
    /** Quads emitted per frame at most. */
    public static final int MAX_QUADS = 192;

    /**
     * Receives each vertex; a quad is four consecutive calls.
     */
    public interface Sink
    {
        void vertex(Vec3 position, float u, float v, float red, float green, float blue,
                float alpha, int light);
    }

    /**
     * Matched by index to the corner order: corner 0 (−width, −axis) gets u 0, v 1.
     */
    private static final float[][] UV = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};

    private WaterMesh()
    {
    }

    /** Emits the pool as billboards for the camera at {@code camera}, interpolated to
     *  {@code partial}. Returns the number of quads emitted. */
    public static int render(WaterDissolve.Pool pool, float partial, Vec3 camera, boolean pixel,
                             double range, ToIntFunction<Vec3> lighting, Sink sink)
    {
        // Nodes of all clouds are sorted together back to front, so overlapping
        // clouds blend per node rather than per cloud.
        var ordered = new ArrayList<WaterDissolve.Node>();
        for (WaterDissolve.Cloud cloud : pool.clouds)
            for (WaterDissolve.Node node : cloud.nodes)
                if (node.position.distanceToSqr(camera) < range * range) ordered.add(node);
        // Reversed, so the farthest node is emitted first.
        ordered.sort(java.util.Comparator.comparingDouble(
                (WaterDissolve.Node node) -> node.position.distanceToSqr(camera)).reversed());
        int emitted = 0;
        for (WaterDissolve.Node node : ordered)
        {
            float alpha = (float) node.opacity(partial);
            if (alpha < 0.001f) continue;

            Vec3 center = node.previous.lerp(node.position, partial);
            // Points from the node toward the camera. A zero-length vector normalises to zero, so
            // the check below skips a node at the camera.
            Vec3 toCamera = camera.subtract(center).normalize();
            if (toCamera.lengthSqr() < 0.1) continue;
            // Long axis follows the node velocity, biased downward and by phase. It is projected
            // into the view plane.
            Vec3 relative = node.velocity.add(Math.cos(node.phase) * 0.012,
                    -0.018, Math.sin(node.phase) * 0.012);
            relative = relative.subtract(toCamera.scale(relative.dot(toCamera))).normalize();
            // Fallbacks when the velocity runs along the view line: world up projected, then plain
            // x.
            if (relative.lengthSqr() < 0.1)
                relative = new Vec3(0.0, 1.0, 0.0).subtract(toCamera.scale(toCamera.y)).normalize();
            if (relative.lengthSqr() < 0.1) relative = new Vec3(1, 0, 0);
            Vec3 lateral = relative.cross(toCamera).normalize();
            // Sways the axis by up to ±0.18 radians.
            double turn = Math.sin((node.age - 1.0 + partial) * 0.08 + node.phase) * 0.18;
            relative = relative.scale(Math.cos(turn)).add(lateral.scale(Math.sin(turn))).normalize();
            lateral = relative.cross(toCamera).normalize();
            double radius = node.radius(partial);
            // The quad spans 2.3 radii along the axis and 1.9 across.
            Vec3 axis = relative.scale(radius * 1.15);
            Vec3 width = lateral.scale(radius * 0.95);
            Vec3[] corners = {
                    center.subtract(width).subtract(axis), center.add(width).subtract(axis),
                    center.add(width).add(axis), center.subtract(width).add(axis)};
            var palette = FluidPalette.of(node.pigment);
            // Pigment 0 uses its own colour, which depends on pixel. Only the remaining budget is
            // offered.
            emitted += clipped(corners, node.water,
                    node.pigment == 0 ? (pixel ? 0.74f : 0.64f) : palette.red(),
                    node.pigment == 0 ? (pixel ? 0.035f : 0.025f) : palette.green(),
                    node.pigment == 0 ? (pixel ? 0.085f : 0.055f) : palette.blue(), alpha,
                    lighting.applyAsInt(center), MAX_QUADS - emitted, sink);
            if (emitted >= MAX_QUADS) return emitted;
        }

        for (WaterDissolve.Cloud cloud : pool.clouds)
        {
            // Rings last 22 ticks and use the first node's position, strength and water.
            if (!cloud.surface || cloud.age >= 22 || cloud.nodes.isEmpty()) continue;
            WaterDissolve.Node node = cloud.nodes.getFirst();
            Vec3 center = node.previous.lerp(node.position, partial);
            if (center.distanceToSqr(camera) > range * range) continue;
            double elapsed = cloud.age - 1 + partial;
            // Grows from 0.12 to 0.54 at elapsed 21; its depth is 0.65 of its width.
            double radius = 0.12 + elapsed * 0.02;
            double y = cloud.surfaceY;
            float alpha = (float) (0.35 * node.strength
                    * Math.pow(Math.max(0.0, 1.0 - elapsed / 22.0), 1.6));
            Vec3[] corners = {new Vec3(center.x - radius, y, center.z - radius * 0.65),
                    new Vec3(center.x + radius, y, center.z - radius * 0.65),
                    new Vec3(center.x + radius, y, center.z + radius * 0.65),
                    new Vec3(center.x - radius, y, center.z + radius * 0.65)};
            var palette = FluidPalette.of(node.pigment);
            emitted += clipped(corners, node.water,
                    node.pigment == 0 ? 0.6f : palette.red(),
                    node.pigment == 0 ? 0.025f : palette.green(),
                    node.pigment == 0 ? 0.06f : palette.blue(), alpha,
                    lighting.applyAsInt(center), MAX_QUADS - emitted, sink);
            if (emitted >= MAX_QUADS) break;
        }
        return emitted;
    }

    /** Sutherland-Hodgman: the quad, cut to the water boxes it lies in. A quad fully
     *  inside one box is emitted as is; otherwise each clipped piece is fanned off its
     *  first vertex, each triangle emitted as a quad with a repeated last vertex.
     *  Returns the number of quads emitted, at most {@code budget}. */
    public static int clipped(Vec3[] corners, List<net.minecraft.world.phys.AABB> boxes,
                              float red, float green, float blue, float alpha, int light,
                              int budget, Sink sink)
    {
        // Nothing is emitted when there is no budget or the quad is fully transparent.
        if (budget <= 0 || alpha <= 0f) return 0;
        int emitted = 0;
        boolean inside = true;
        // The first box that holds all four corners gets the quad unclipped, as one quad.
        for (net.minecraft.world.phys.AABB box : boxes)
        {
            inside = true;
            for (Vec3 corner : corners) inside &= contains(box, corner);
            if (inside)
            {
                for (int i = 0; i < 4; i++)
                    sink.vertex(corners[i], UV[i][0], UV[i][1], red, green, blue, alpha, light);
                return 1;
            }
        }
        // Each box clips a fresh copy of the corners, and its own piece is emitted independently.
        for (net.minecraft.world.phys.AABB box : boxes)
        {
            List<Vertex> polygon = new ArrayList<>(4);
            for (int i = 0; i < 4; i++) polygon.add(new Vertex(corners[i], UV[i][0], UV[i][1]));
            // Six planes, min then max per axis; stops early once nothing is left.
            for (int axis = 0; axis < 3 && !polygon.isEmpty(); axis++)
            {
                polygon = clip(polygon, axis, min(box, axis), true);
                polygon = clip(polygon, axis, max(box, axis), false);
            }
            if (polygon.size() < 3) continue;
            // An n-vertex piece gives n−2 triangles, each sent as a quad with the last vertex
            // repeated. A pentagon costs 3. The budget is checked per triangle.
            for (int i = 1; i + 1 < polygon.size() && emitted < budget; i++, emitted++)
                for (var vertex : new Vertex[]{polygon.getFirst(), polygon.get(i), polygon.get(i + 1), polygon.get(i + 1)})
                    sink.vertex(vertex.p, vertex.u, vertex.v, red, green, blue, alpha, light);
            if (emitted >= budget) break;
        }
        return emitted;
    }

    private record Vertex(Vec3 p, float u, float v)
    {
    }

    private static List<Vertex> clip(List<Vertex> input, int axis, double bound, boolean keepAbove)
    {
        // Clipping a convex polygon by one plane adds at most one vertex.
        var output = new ArrayList<Vertex>(input.size() + 1);
        if (input.isEmpty()) return output;
        // Starts from the last vertex so the closing edge is handled.
        Vertex previous = input.getLast();
        // Positive distance means inside. keepAbove keeps the side at or above a min bound;
        // otherwise at or below a max bound.
        double previousDistance = (coordinate(previous.p, axis) - bound) * (keepAbove ? 1 : -1);
        for (Vertex current : input)
        {
            double currentDistance = (coordinate(current.p, axis) - bound) * (keepAbove ? 1 : -1);
            boolean previousInside = previousDistance >= -1.0E-9;
            boolean currentInside = currentDistance >= -1.0E-9;
            if (previousInside != currentInside)
            {
                // One side is at least −1e-9 and the other below it, so the distances differ and
                // the divisor is nonzero. UVs are interpolated with the same fraction.
                double fraction = Math.clamp(previousDistance / (previousDistance - currentDistance), 0.0, 1.0);
                output.add(new Vertex(previous.p.lerp(current.p, fraction),
                        (float) (previous.u + (current.u - previous.u) * fraction),
                        (float) (previous.v + (current.v - previous.v) * fraction)));
            }
            if (currentInside) output.add(current);
            previous = current;
            previousDistance = currentDistance;
        }
        return output;
    }

    /** Containment with a small epsilon, so points lying exactly on a face still
     *  count as inside. */
    private static boolean contains(net.minecraft.world.phys.AABB box, Vec3 point)
    {
        return point.x >= box.minX - 1.0E-9 && point.x <= box.maxX + 1.0E-9
                && point.y >= box.minY - 1.0E-9 && point.y <= box.maxY + 1.0E-9
                && point.z >= box.minZ - 1.0E-9 && point.z <= box.maxZ + 1.0E-9;
    }

    /**
     * Axis 0 is x, 1 is y, and any other value is z.
     */
    private static double coordinate(Vec3 point, int axis)
    {
        return axis == 0 ? point.x : axis == 1 ? point.y : point.z;
    }

    private static double min(net.minecraft.world.phys.AABB box, int axis)
    {
        return axis == 0 ? box.minX : axis == 1 ? box.minY : box.minZ;
    }

    private static double max(net.minecraft.world.phys.AABB box, int axis)
    {
        return axis == 0 ? box.maxX : axis == 1 ? box.maxY : box.maxZ;
    }
}
