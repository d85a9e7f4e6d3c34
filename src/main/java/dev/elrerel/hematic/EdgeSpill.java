/*
 * Decides how fluid spreading across top faces reacts to edges. It finds unsupported spots beside
 * a flow, pulls the flow toward them, and starts a new flow on the side face below the rim once
 * the flow reaches one. World queries go through Terrain, and of adapts a Level to it. Coordinates
 * are face-relative u and v, whose whole-number parts select a neighbouring block through
 * SurfaceKey.neighbor.
 */
package dev.elrerel.hematic;

import dev.elrerel.hematic.core.SurfaceFlow;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * Rendering-free spill mechanics.
 * Flows on top faces are drawn toward unsupported edges and can continue down the side face below the rim.
 */
public final class EdgeSpill {
    /**
     * supported asks whether face coordinates lie on a face's shape; solid and fluid test a world
     * point.
     */
    public interface Terrain {
        boolean supported(SurfaceKey key, double u, double v);
        boolean solid(Vec3 point);
        boolean fluid(Vec3 point);
    }

    private static final int[][] DIRECTIONS = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
    /**
     * PULL is the velocity added per drop-off direction on each pull call; LIP is how far below
     * the rim height a side run starts.
     */
    private static final double PULL = 0.009, LIP = 0.045;

    public static boolean dropOff(Terrain terrain, SurfaceKey key, double u, double v) {
        if (key.face() != Direction.UP || terrain.supported(key, u, v)) return false;
        Vec3 p = key.point(u, v);
        // A drop-off needs open, dry space just above the point and nothing solid just below it,
        // so a step down onto another block does not count.
        return !terrain.fluid(p.add(0, .02, 0)) && !terrain.solid(p.add(0, .02, 0)) && !terrain.solid(p.add(0, -.04, 0));
    }

    /** Nudges the flow toward nearby drop-offs and slows its rate while any are found. */
    public static boolean pull(Terrain terrain, SurfaceFlow flow) {
        if (flow.key.face() != Direction.UP) return false;
        // Reach widens with radius and age: radius 0.1 at age 10 gives about 0.18. Drop-offs on
        // opposite sides add opposite nudges that cancel.
        double reach = flow.radius * (1 + flow.age * .022) * 1.15 + .04;
        boolean pulled = false;
        for (var d : DIRECTIONS) if (dropOff(terrain, flow.key, flow.u + d[0] * reach, flow.v + d[1] * reach)) {
            flow.vu += d[0] * PULL; flow.vv += d[1] * PULL; pulled = true;
        }
        flow.rate = pulled ? .07f : .22f;
        return pulled;
    }

    /** Starts a run down the side face below the rim once the flow sits over a drop; returns null otherwise. */
    public static SurfaceFlow over(Terrain terrain, SurfaceFlow flow, float reserve) {
        var key = flow.key;
        if (key.face() != Direction.UP || reserve <= .0005f || !dropOff(terrain, key, flow.u, flow.v)) return null;
        double bu = flow.vu, bv = flow.vv;
        // A still flow takes the first direction whose point 0.05 behind it is supported, so it
        // heads away from solid ground.
        if (bu * bu + bv * bv < 1e-10) for (var d : DIRECTIONS) if (terrain.supported(key, flow.u - d[0] * .05, flow.v - d[1] * .05)) { bu = d[0] * .02; bv = d[1] * .02; break; }
        boolean alongU = Math.abs(bu) >= Math.abs(bv); double step = alongU ? Math.signum(bu) : Math.signum(bv);
        if (step == 0) return null;
        double inside = Double.NaN;
        // Walks back against the direction of travel in 0.01 steps, up to 0.6, to find a supported
        // point; if none is found there is no rim to spill from.
        for (int i = 1; i <= 60; i++) {
            double t = i * .01, u = alongU ? flow.u - step * t : flow.u, v = alongU ? flow.v : flow.v - step * t;
            if (terrain.supported(key, u, v)) { inside = alongU ? u : v; break; }
        }
        if (Double.isNaN(inside)) return null;
        double outside = inside + step * .01;
        // Six halvings narrow the rim between the supported and unsupported points to 0.01/64,
        // about 0.00016.
        for (int i = 0; i < 6; i++) {
            double mid = (inside + outside) * .5, u = alongU ? mid : flow.u, v = alongU ? flow.v : mid;
            if (terrain.supported(key, u, v)) inside = mid; else outside = mid;
        }
        double edge = (inside + outside) * .5, crossAxis = alongU ? flow.v : flow.u;
        double edgeU = alongU ? inside : crossAxis, edgeV = alongU ? crossAxis : inside;
        int ownerU = (int) Math.floor(edgeU), ownerV = (int) Math.floor(edgeV);
        var pos = key.neighbor(ownerU, ownerV).pos();
        // The run starts on the rim block's face that points along the direction of travel.
        Direction face = alongU ? (step > 0 ? Direction.EAST : Direction.WEST)
                : (step > 0 ? Direction.SOUTH : Direction.NORTH);
        double localEdge = edge - (alongU ? ownerU : ownerV);
        // The rim's offset inside its owning block, in 256ths, becomes the side face's plane: a
        // rim halfway across gives 128.
        int sharedPlane = (int) Math.round(Math.max(0, Math.min(1, localEdge)) * 256.0);
        var side = new SurfaceKey(pos, face, sharedPlane);
        double inwardU = (alongU ? edgeV : edgeU) - (alongU ? ownerV : ownerU);
        // The run starts LIP below the top face's height: a plane of 256 gives 0.955, and a plane
        // of 11 or less leaves no room.
        double below = key.plane() / 256.0 - LIP;
        if (below <= 0 || !terrain.supported(side, inwardU, below)) return null;
        Vec3 probe = side.point(inwardU, below).add(side.normal().scale(.01));
        // The start point, probed 0.01 out from the side face, must be neither inside a solid
        // shape nor in fluid.
        if (terrain.solid(probe) || terrain.fluid(probe)) return null;
        double drift = Math.max(-.01, Math.min(.01, (alongU ? bv : bu) * .3));
        // The run keeps 30% of the sideways velocity, clamped to ±0.01, and moves down at 0.025.
        // Its radius is 60% of the parent's, held within 0.05..0.12. It carries the reserve and
        // the parent's wetness, and its seed is the parent's XORed with a fixed constant.
        var run = new SurfaceFlow(side, inwardU, below, drift, -.025, Math.max(.05, Math.min(.12, flow.radius * .6)),
                reserve, flow.wet, flow.seed ^ 0x5a11L);
        run.pigment = flow.pigment; run.rate = .06f; return run;
    }

    /** True for a wall point whose front is blocked by a solid shape. */
    public static boolean covered(Terrain terrain, SurfaceKey key, double u, double v) {
        return key.wall() && terrain.solid(key.point(u, v).add(key.normal().scale(.01)));
    }

    public static Terrain of(Level level) {
        return new Terrain() {
            public boolean supported(SurfaceKey key, double u, double v) {
                int ou = (int) Math.floor(u), ov = (int) Math.floor(v);
                var localKey = key.neighbor(ou, ov);
                // Unloaded chunks report supported and solid, so flows never spill into unknown
                // terrain; fluid reports false there.
                if (!level.hasChunkAt(localKey.pos())) return true;
                return SurfaceGeometry.supports(level, localKey, u - ou, v - ov);
            }
            public boolean solid(Vec3 p) {
                BlockPos b = BlockPos.containing(p);
                if (!level.hasChunkAt(b)) return true;
                VoxelShape shape = SurfaceGeometry.shape(level.getBlockState(b), level, b);
                if (shape.isEmpty()) return false; double x = p.x - b.getX(), y = p.y - b.getY(), z = p.z - b.getZ();
                // Only strict interiors count, so points exactly on a shape's boundary are open.
                for (AABB a : shape.toAabbs()) if (x > a.minX && x < a.maxX && y > a.minY && y < a.maxY && z > a.minZ && z < a.maxZ) return true;
                return false;
            }
            public boolean fluid(Vec3 p) { BlockPos b = BlockPos.containing(p); return level.hasChunkAt(b) && !level.getFluidState(b).isEmpty(); }
        };
    }

    private EdgeSpill() {}
}
