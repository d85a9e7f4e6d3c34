/*
 * Simulates blood drops as projectiles. burst splits an amount into a spray of loose drops plus
 * two coherent streams built by stream, and each Drop is then stepped with advance under constant
 * gravity and drag. Both generators are seeded, so the same arguments give the same drops. Stream
 * drops share a jet id and carry an order index and a release delay for staggering them. Loose
 * drops keep link at -1 and jet at 0.
 */
package dev.elrerel.hematic.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public final class Ballistics {
    public static final double GRAVITY = 0.024525;
    public static final double DRAG = 0.985;

    public static final class Drop {
        /** Position plus previous position for render interpolation. */
        public double x;
        public double y;
        public double z;
        public double vx;
        public double vy;
        public double vz;
        public double ox;
        public double oy;
        public double oz;
        public float volume;
        public byte pigment;
        public int age;
        /** Shared id of the stream this drop was launched in. */
        public long jet;
        /** Order and release delay within a stream. */
        public int link = -1;
        public float delay;
        public boolean anchored;
        public double anchorX;
        public double anchorY;
        public double anchorZ;

        public Drop(double x, double y, double z, double vx, double vy, double vz, float volume) {
            this.ox = x;
            this.x = x;
            this.oy = y;
            this.y = y;
            this.oz = z;
            this.z = z;
            this.vx = vx;
            this.vy = vy;
            this.vz = vz;
            this.volume = volume;
        }

        /**
         * Moves the drop one step of length dt using the exact constant-acceleration position
         * formula, then applies gravity and drag to the velocity. The old position is saved first
         * so a renderer can interpolate between the two. Drag is DRAG raised to the power dt, so
         * two half steps damp the velocity as much as one full step. Example: with dt 1 and vy 0,
         * y drops by 0.0122625 and vy becomes -0.024525*0.985.
         */
        public void advance(double dt) {
            ox = x;
            oy = y;
            oz = z;
            double drag = Math.pow(DRAG, dt);
            x += vx * dt;
            y += vy * dt - GRAVITY * dt * dt * 0.5;
            z += vz * dt;
            vx *= drag;
            vy = (vy - GRAVITY * dt) * drag;
            vz *= drag;
        }

        /**
         * True only when position and velocity are all finite; the old position, volume and other
         * fields are not checked.
         */
        public boolean finite() {
            return Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z)
                    && Double.isFinite(vx) && Double.isFinite(vy) && Double.isFinite(vz);
        }

        /**
         * Copies motion, volume, pigment and stream fields but not age or anchoring. The
         * constructor resets the previous position to the current one.
         */
        public Drop snapshot() {
            Drop copy = new Drop(x, y, z, vx, vy, vz, volume);
            copy.jet = jet;
            copy.link = link;
            copy.delay = delay;
            copy.pigment = pigment;
            return copy;
        }
    }

    public static List<Drop> burst(double x, double y, double z, double dx, double dy, double dz,
                                   float amount, long seed) {
        List<Drop> drops = new ArrayList<>();
        // Returns an empty list for a zero, negative, NaN or infinite amount; the negated
        // comparison is what catches NaN.
        if (!(amount > 0.0f) || !Float.isFinite(amount)) return drops;

        Random rng = new Random(seed);
        double len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A near-zero direction cannot be normalised, so a fixed forward-and-up direction is used
        // instead.
        if (len < 1.0e-9) {
            dx = 0.0;
            dy = 0.3;
            dz = 1.0;
            len = Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        dx /= len;
        dy /= len;
        dz /= len;
        // The spray size grows with the square root of amount and stays between 5 and 10 drops;
        // amount 16 gives 5+4 = 9.
        int count = Math.clamp(5 + (int) Math.sqrt(amount), 5, 10);
        float[] weights = new float[count];
        float sum = 0.0f;

        // The first three drops get the heaviest weights, drops below 65% of count get medium ones
        // and the rest get small ones. The weights are later divided by sum. With count 9, indices
        // 3 to 5 are medium (5 < 5.85) and 6 to 8 are small.
        for (int i = 0; i < count; i++) {
            weights[i] = i < 3
                    ? 3.5f + rng.nextFloat() * 3.0f
                    : i < count * 0.65
                    ? 0.35f + rng.nextFloat()
                    : 0.035f + rng.nextFloat() * 0.12f;
            sum += weights[i];
        }

        for (int i = 0; i < count; i++) {
            // Heavy drops are slow, spread widely and are pushed downward. The others are faster
            // and pushed upward, and the middle group spreads least.
            double speed = i < 3 ? 0.025 + rng.nextDouble() * 0.055 : 0.08 + rng.nextDouble() * 0.27;
            double spread = i < 3 ? 0.5 : i < count * 0.65 ? 0.22 : 0.75;
            // Spray drops together carry 48% of the amount and the two streams below carry 36% and
            // 16%, so the whole amount is handed out.
            drops.add(new Drop(
                    x + (rng.nextDouble() - 0.5) * 0.12,
                    y + (rng.nextDouble() - 0.5) * 0.14,
                    z + (rng.nextDouble() - 0.5) * 0.12,
                    (dx + rng.nextGaussian() * spread) * speed,
                    (dy + rng.nextGaussian() * spread) * speed + (i < 3 ? -0.035 : 0.035),
                    (dz + rng.nextGaussian() * spread) * speed,
                    amount * 0.48f * weights[i] / sum));
        }

        // Two coherent streams carry the rest of the amount.
        drops.addAll(stream(x, y, z, dx * 0.23, dy * 0.23 + 0.045, dz * 0.23,
                amount * 0.36f, seed ^ 0x2741L, 4.6f));
        // The second stream is slower and steeper than the first and is nudged sideways by the
        // burst's own generator. XOR with two different constants gives each stream its own seed.
        drops.addAll(stream(x, y, z, dx * 0.13 + rng.nextGaussian() * 0.025,
                dy * 0.13 + 0.065, dz * 0.13 + rng.nextGaussian() * 0.025,
                amount * 0.16f, seed ^ 0x7913L, 3.4f));
        return drops;
    }

    public static List<Drop> stream(double x, double y, double z, double vx, double vy, double vz,
                                    float amount, long seed, float duration) {
        if (!(amount > 0.0f) || !Float.isFinite(amount)) return List.of();
        Random rng = new Random(seed);
        // A stream has 4 to 7 drops. Each drop carries an equal share of the amount and a velocity
        // within 2% of the given one.
        int count = Math.clamp(4 + (int) Math.sqrt(amount), 4, 7);
        List<Drop> out = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            Drop d = new Drop(x, y, z,
                    vx * (0.98 + rng.nextDouble() * 0.04),
                    vy * (0.98 + rng.nextDouble() * 0.04),
                    vz * (0.98 + rng.nextDouble() * 0.04),
                    amount / count);
            // A seed of 0 would give jet 0, the same as loose drops, so it is replaced with 1.
            d.jet = seed == 0 ? 1L : seed;
            d.link = i;
            // Delays rise evenly from 0 for the first drop to duration for the last. count is at
            // least 4, so the divisor is never zero. Example: 5 drops over 4.6 get 0, 1.15, 2.3,
            // 3.45 and 4.6.
            d.delay = duration * i / (count - 1.0f);
            out.add(d);
        }
        return out;
    }

    private Ballistics() {}
}
