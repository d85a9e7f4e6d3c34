/*
 * Scores the rhythm of mop strokes and applies one stroke segment to a BloodCanvas, lifting a
 * share of mass and liquid from cells near it. Positions are tile units scaled by BloodCanvas.N
 * into cells. cut writes the canvas arrays directly and bumps the revision only when dry mass was
 * lifted.
 */
package dev.elrerel.hematic.core;

/** Mop strokes that lift dried mass and liquid off a blood canvas. */
public final class MopScrub {
    public record Cut(float mass, float liquid) {}

    /** Rewards strokes that reverse direction at a steady pace. */
    public static final class Rhythm {
        /**
         * quality stays within 0 to 1 and combo within 0 to 12. x and y hold the previous unit
         * direction, zero before the first stroke, so the first stroke never counts as a reversal.
         */
        public float quality; public int combo;
        private double x, y;

        public void stroke(double dx, double dy, int ticks) {
            double length = Math.hypot(dx, dy);
            double speed = length / Math.max(1, ticks);
            // A near-still stroke fades quality by 15% and leaves the stored direction unchanged.
            if (length < 0.008) { quality *= 0.85f; if (quality < 0.15f) combo = 0; return; }
            dx /= length; dy /= length;
            double reverse = dx * x + dy * y;
            boolean tempo = speed >= 0.025 && speed <= 0.23;
            // A reversal needs over about 110° between strokes at 0.025 to 0.23 units per tick.
            // For example, previous (-1,0) then (0.1,0) over 2 ticks gives speed 0.05 and reverse
            // -1, so quality 0.5 rises to 0.64.
            if (tempo && reverse < -0.35) {
                combo = Math.min(12, combo + 1);
                quality = Math.min(1f, quality + 0.14f);
            } else {
                quality = Math.clamp(quality + (tempo ? 0.015f : -0.06f), 0f, 1f);
                if (!tempo) combo = 0;
            }
            x = dx; y = dy;
        }
    }

    public static final double RADIUS = 0.19;
    public static final float CAPACITY = 32.0F;

    /** Distance from a point to the dragged segment, in tile units. */
    public static double segmentDistance(double px, double py, double ax, double ay, double bx, double by) {
        double dx = bx - ax, dy = by - ay;
        double lengthSqr = dx * dx + dy * dy;
        double t = lengthSqr < 1.0e-12 ? 0
            : Math.clamp(((px - ax) * dx + (py - ay) * dy) / lengthSqr, 0.0, 1.0);
        return Math.hypot(px - ax - t * dx, py - ay - t * dy);
    }

    /** Removes a share of mass and liquid from every cell within RADIUS of the stroke segment. */
    public static Cut cut(BloodCanvas c, double ax, double ay, double bx, double by,
                          double qualityBoost, boolean pressed) {
        double moved = Math.hypot(bx - ax, by - ay);
        if (moved < 0.008 || moved > 0.9)
            return new Cut(0, 0);
        // The scan box is the segment's bounds widened by RADIUS, converted to cells and clipped
        // to the grid.
        int minX = Math.max(0, (int) Math.floor((Math.min(ax, bx) - RADIUS) * BloodCanvas.N));
        int maxX = Math.min(BloodCanvas.N - 1, (int) Math.floor((Math.max(ax, bx) + RADIUS) * BloodCanvas.N));
        int minY = Math.max(0, (int) Math.floor((Math.min(ay, by) - RADIUS) * BloodCanvas.N));
        int maxY = Math.min(BloodCanvas.N - 1, (int) Math.floor((Math.max(ay, by) + RADIUS) * BloodCanvas.N));
        float removed = 0, wet = 0;
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) {
            int i = x + y * BloodCanvas.N;
            if (c.mass[i] <= 0) continue;
            double d = segmentDistance((x + 0.5) / BloodCanvas.N, (y + 0.5) / BloodCanvas.N,
                ax, ay, bx, by);
            if (d >= RADIUS) continue;
            float wetness = c.wetness(i);
            double coverage = 1.0 - d / RADIUS;
            double contact = moved * (3.4 + qualityBoost * 2.0) * (pressed ? 1.35 : 1.0)
                * (0.45 + wetness * .55) * coverage;
            // Each cell loses at most 38% per stroke. With moved 0.1, no boost, not pressed,
            // wetness 0 and the cell on the segment, contact is 0.1·3.4·0.45 = 0.153 and fraction
            // is about 0.142.
            float fraction = (float) Math.clamp(1 - Math.exp(-contact), 0, .38);
            float dryRemoved = c.mass[i] * fraction;
            float wetRemoved = c.liquid[i] * fraction;
            c.mass[i] -= dryRemoved; c.liquid[i] -= wetRemoved;
            removed += dryRemoved; wet += wetRemoved;
            // Scrubbing re-wets what remains, but liquid is capped at the cell's remaining mass.
            c.liquid[i] = Math.min(c.mass[i], c.liquid[i]
                + c.mass[i] * (float) (moved * .10 * coverage));
        }
        if (removed > 0) c.revision++;
        return new Cut(removed, wet);
    }

    private MopScrub() {}
}
