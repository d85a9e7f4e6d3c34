package dev.elrerel.hematic.core;

import net.minecraft.world.phys.Vec3;

/**
 * Dissolving clouds of pigment in water. Each released amount becomes a cloud of
 * nodes that drift with the local flow, wobble slowly, spread and fade out.
 *
 * <p>The model is kept free of world access: everything it needs from the world
 * is asked through {@link Medium}.</p>
 */
public final class WaterDissolve
{
    /** Node count per cloud: each node advects on its own, which is where the
     *  differential-drag elongation comes from. */
    public static final int NODES = 5;

    /** Live clouds cap; beyond it the oldest cloud is dropped. */
    public static final int MAX_CLOUDS = 12;

    /** Ticks a cloud lives at most. */
    public static final int MAX_LIFE = 116;

    /** Upper bound on a node's radius. */
    public static final double MAX_RADIUS = 1.05;

    /**
     * Static holder only; the types below carry the model.
     */
    private WaterDissolve()
    {
    }

    /**
     * The questions the model asks of the world: where the water is, where it is
     * going, and which water boxes lie around a point.
     */
    public interface Medium
    {
        /** Whether {@code point} is inside water. */
        boolean contains(Vec3 point);

        /** The bulk's flow vector at {@code point}. */
        Vec3 flow(Vec3 point);

        /** Water-shaped boxes within {@code radius} of {@code center}. */
        java.util.List<net.minecraft.world.phys.AABB> boxes(Vec3 center, double radius);
    }

    /**
     * One node of a cloud. On its own it is just a particle drifting with the
     * flow; several of them share a cloud, so their separation IS the wake.
     */
    public static final class Node
    {
        /**
         * Current position; the view interpolates from previous to this by the partial tick.
         */
        public Vec3 position;
        /** Last tick's position, so the view can interpolate. */
        public Vec3 previous;
        public Vec3 velocity;
        /** Per-node wobble phase, so the nodes never turbulate in lockstep. */
        public final double phase;
        /**
         * Ticks this node may live; set from 80 to 116 inclusive, so no node outlives MAX_LIFE.
         */
        public final int life;
        public double age;
        /** Core saturation, derived from the released amount. */
        public double strength;
        /** Pigment carried by this node. */
        public int pigment;
        /**
         * Water boxes around the node, replaced on each refreshWater. Nodes of a compact cloud
         * share one list.
         */
        public java.util.List<net.minecraft.world.phys.AABB> water = java.util.List.of();

        private Node(Vec3 position, Vec3 velocity, double phase, int life, double strength)
        {
            this.position = this.previous = position;
            this.velocity = velocity;
            this.phase = phase;
            this.life = life;
            this.strength = strength;
        }

        /** Interpolated radius, growing with age up to {@link #MAX_RADIUS}. */
        public double radius(double partial)
        {
            // Age is bumped at the start of a tick, so age 1 with partial 0 gives elapsed 0.
            // Example: strength 0.55 at elapsed 50 gives 0.18 + 0.099 + 0.45 = 0.729.
            double elapsed = Math.max(0.0, age - 1.0 + partial);
            return Math.min(MAX_RADIUS, 0.18 + strength * 0.18 + elapsed * 0.009);
        }

        /** Interpolated opacity: fades in over three ticks, then out over the
         *  node's life. */
        public double opacity(double partial)
        {
            double elapsed = Math.max(0.0, age - 1.0 + partial);
            // Clamped, so opacity reaches zero at elapsed == life and stays there.
            double fraction = Math.clamp(elapsed / life, 0.0, 1.0);
            return (0.38 + strength * 0.42) * Math.min(1.0, elapsed / 3.0)
                    * Math.pow(1.0 - fraction, 1.55) / (1.0 + fraction * 0.7);
        }
    }

    /** A released fragment: several nodes that drift together and streak apart. */
    public static final class Cloud
    {
        public final java.util.List<Node> nodes = new java.util.ArrayList<>(NODES);
        public int age;
        public final int pigment;
        public final boolean surface;
        public final double surfaceY;

        private Cloud(Vec3 position, Vec3 velocity, float amount, long seed,
                boolean surface, Medium medium, int pigment)
        {
            this.pigment = pigment;
            this.surface = surface;
            // The surface ring in WaterMesh is drawn flat at this height, 0.008 above the release
            // point.
            this.surfaceY = position.y + 0.008;
            // Seeded, so the same seed gives the same node layout and velocities.
            var rng = new java.util.Random(seed);
            // Amount 1 gives 0.55; the cap of 1.0 is reached near amount 6.
            double amplitude = Math.min(1.0, Math.cbrt(amount) * 0.55);
            for (int i = 0; i < NODES; i++)
            {
                // Nodes seeded close together so they move as one cloud before
                // the differential drag pulls them into a streak.
                Vec3 offset = new Vec3(
                        (rng.nextDouble() - 0.5) * 0.2,
                        -rng.nextDouble() * 0.1,
                        (rng.nextDouble() - 0.5) * 0.2);
                // Offsets span about ±0.1 sideways and up to 0.1 down. An offset point outside
                // water falls back to the release point, so every node starts in water.
                Vec3 seeded = medium.contains(position.add(offset)) ? position.add(offset) : position;
                // Each later node takes a slightly larger share of the release
                // momentum, so the cloud elongates from the first tick.
                Vec3 v = velocity.scale(0.065 + i * 0.012)
                        .add((rng.nextDouble() - 0.5) * 0.009, -0.001, (rng.nextDouble() - 0.5) * 0.009);
                // nextInt(37) yields 0..36, so life is 80..116.
                Node node = new Node(seeded, v, rng.nextDouble() * Math.PI * 2.0,
                        80 + rng.nextInt(37), amplitude);
                node.pigment = pigment;
                nodes.add(node);
            }
            refreshWater(medium);
        }

        private void refreshWater(Medium medium)
        {
            // Keeps volume non-null below. An empty cloud queries nothing and is removed by the
            // pool.
            if (nodes.isEmpty()) return;
            net.minecraft.world.phys.AABB volume = null;
            for (Node node : nodes)
            {
                // Query reach is 1.55 node radii plus 0.2. The same formula is used in the
                // per-node branch below.
                double r = node.radius(1.0) * 1.55 + 0.2;
                Vec3 p = node.position;
                var box = new net.minecraft.world.phys.AABB(
                        p.x - r, p.y - r, p.z - r, p.x + r, p.y + r, p.z + r);
                volume = volume == null ? box : volume.minmax(box);
            }
            // A compact cloud shares one query; a spread-out one asks per node.
            double radius = Math.max(volume.getXsize(), Math.max(volume.getYsize(), volume.getZsize())) * 0.5;
            // Radius is half the largest side of the union box. A limit of 2.0 means the union
            // spans at most 4 blocks.
            if (radius <= 2.0)
            {
                var boxes = medium.boxes(volume.getCenter(), radius);
                for (Node node : nodes) node.water = boxes;
            }
            else for (Node node : nodes)
                node.water = medium.boxes(node.position, node.radius(1.0) * 1.55 + 0.2);
        }

        /** Where the cloud is: its first node. */
        public Vec3 center()
        {
            // Falls back to the origin for an empty cloud.
            return nodes.isEmpty() ? Vec3.ZERO : nodes.getFirst().position;
        }

        private void tick(Medium medium)
        {
            age++;
            var iterator = nodes.iterator();
            while (iterator.hasNext())
            {
                Node node = iterator.next();
                node.previous = node.position;
                // Aging is a sovereign quantity, never a dependent of motion.
                node.age += 1.0;
                // Water is checked at the position held before this tick's move. A node leaving
                // water lives until the next tick.
                if (node.age >= node.life || !medium.contains(node.position))
                {
                    iterator.remove();
                    continue;
                }
                // A non-finite flow is treated as stillness.
                Vec3 flow = medium.flow(node.position);
                if (!Double.isFinite(flow.lengthSqr())) flow = Vec3.ZERO;
                // Flow magnitude is capped at 1.
                if (flow.lengthSqr() > 1.0) flow = flow.normalize();
                double wobble = Math.sin(node.age * 0.11 + node.phase) * 0.0016;
                // Damping 0.9 per tick with a constant flow f settles at 0.16·f; the constant sink
                // of 0.0007 settles near 0.007 down.
                node.velocity = node.velocity.scale(0.9)
                        .add(flow.scale(0.016))
                        .add(Math.cos(node.phase) * wobble, -0.0007 + Math.sin(node.phase) * 0.0003,
                                Math.sin(node.phase) * wobble);
                // 0.04 is 0.2², so speed is capped at 0.2 per tick.
                if (node.velocity.lengthSqr() > 0.04)
                    node.velocity = node.velocity.normalize().scale(0.2);
                Vec3 proposed = node.position.add(node.velocity);
                // The midpoint is checked too, so a step is also rejected when its middle leaves
                // water.
                if (medium.contains(proposed) && medium.contains(node.position.lerp(proposed, 0.5)))
                    node.position = proposed;
                else
                {
                    // Blocked: slide along whichever single axes stay in water.
                    for (int axis = 0; axis < 3; axis++)
                    {
                        // Axes are tried in order x, y, z, each from the position left by the
                        // previous one. A later axis may therefore succeed after an earlier move.
                        Vec3 candidate = switch (axis)
                        {
                            case 0 -> new Vec3(node.velocity.x, 0.0, 0.0);
                            case 1 -> new Vec3(0.0, node.velocity.y, 0.0);
                            default -> new Vec3(0.0, 0.0, node.velocity.z);
                        };
                        if (medium.contains(node.position.add(candidate))
                                && medium.contains(node.position.add(candidate.scale(0.5))))
                            node.position = node.position.add(candidate);
                    }
                    // Any blocked step loses 65% of its velocity, whether or not a slide
                    // succeeded.
                    node.velocity = node.velocity.scale(0.35);
                }
            }
            refreshWater(medium);
        }
    }

    /** Every live cloud, capped at {@link #MAX_CLOUDS}. */
    public static final class Pool
    {
        public final java.util.List<Cloud> clouds = new java.util.ArrayList<>(MAX_CLOUDS);

        public void emit(Vec3 position, Vec3 velocity, float amount, long seed,
                boolean surface, Medium medium)
        {
            // Pigment 0 is the default.
            emit(position, velocity, amount, seed, surface, medium, 0);
        }

        /** Releases a cloud, merging near-simultaneous drops of the same pigment into
         *  a young cloud already close by. */
        public void emit(Vec3 position, Vec3 velocity, float amount, long seed,
                boolean surface, Medium medium, int pigment)
        {
            // Tiny, non-finite or NaN releases are ignored.
            if (amount <= 0.001 || !Float.isFinite(amount) || !Double.isFinite(position.lengthSqr())
                    || !Double.isFinite(velocity.lengthSqr()))
                return;
            if (!medium.contains(position)) return;
            for (Cloud cloud : clouds)
            {
                // A merge only raises strength, capped at 1. It adds no nodes and ignores the new
                // velocity and seed.
                if (cloud.pigment == pigment && cloud.age < 10
                        && cloud.center().distanceToSqr(position) < 0.5 * 0.5)
                {
                    for (Node node : cloud.nodes)
                        node.strength = Math.min(1.0, node.strength + Math.cbrt(amount) * 0.12);
                    return;
                }
            }
            if (clouds.size() >= MAX_CLOUDS)
                clouds.remove(clouds.stream().max(java.util.Comparator.comparingInt(c -> c.age)).orElseThrow());
            clouds.add(new Cloud(position, velocity, amount, seed, surface, medium, pigment));
        }

        public void tick(Medium medium)
        {
            var iterator = clouds.iterator();
            while (iterator.hasNext())
            {
                Cloud cloud = iterator.next();
                cloud.tick(medium);
                // Clouds go when every node has gone or when their age passes MAX_LIFE.
                if (cloud.nodes.isEmpty() || cloud.age > MAX_LIFE) iterator.remove();
            }
        }

        public int nodeCount()
        {
            int count = 0;
            for (Cloud cloud : clouds) count += cloud.nodes.size();
            return count;
        }

        public void clear()
        {
            clouds.clear();
        }
    }
}
