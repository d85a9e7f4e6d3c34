/*
 * Removes blood along one brush movement from a to b in canvas coordinates, working only on cells
 * within RADIUS of the segment. Each touched cell loses a share that grows with stroke length,
 * pressure, wetness and closeness to the segment, and what remains is then partly rewetted. The
 * totals removed come back as a Cut, and revision is bumped when anything came off.
 */
package dev.elrerel.hematic.core;

/** Removes blood from a canvas along a brush stroke. */
public final class BrushScrub {
    public static final double RADIUS = 0.20;
    public static final double MAX_STROKE = 0.65;
    public static final float CAPACITY = 24f;

    public record Cut(float mass, float liquid) {}

    public static Cut cut(BloodCanvas canvas, double ax, double ay, double bx, double by,
                          double rhythm, boolean pressure) {
        double dx = bx - ax, dy = by - ay, length = Math.hypot(dx, dy);
        // Strokes that are very short or longer than MAX_STROKE remove nothing, so a large jump
        // between two samples scrubs nothing.
        if (length < 0.006 || length > MAX_STROKE) return new Cut(0f, 0f);
        int x0 = Math.max(0, (int) Math.floor((Math.min(ax, bx) - RADIUS) * BloodCanvas.N));
        int x1 = Math.min(BloodCanvas.N - 1, (int) Math.floor((Math.max(ax, bx) + RADIUS) * BloodCanvas.N));
        int y0 = Math.max(0, (int) Math.floor((Math.min(ay, by) - RADIUS) * BloodCanvas.N));
        int y1 = Math.min(BloodCanvas.N - 1, (int) Math.floor((Math.max(ay, by) + RADIUS) * BloodCanvas.N));
        float removed = 0f, water = 0f;
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            int i = x + y * BloodCanvas.N;
            if (canvas.mass[i] <= 0) continue;
            double u = (x + 0.5) / BloodCanvas.N, v = (y + 0.5) / BloodCanvas.N;
            double d = MopScrub.segmentDistance(u, v, ax, ay, bx, by);
            if (d >= RADIUS) continue;
            // Smooth falloff across a capsule around the stroke, with bristle streaks.
            double edge = Math.min(1, (1 - d / RADIUS) / 0.35);
            double contact = edge * edge * (3 - 2 * edge);
            double across = ((u - ax) * -dy + (v - ay) * dx) / length;
            double streaks = 0.82 + 0.18 * Math.cos(across * Math.PI * 2 / 0.055);
            double force = length * 5.0 * (pressure ? 1.35 : 1.0)
                    * (0.5 + 0.5 * canvas.wetness(i)) * contact * streaks;
            // The share removed is 1 - exp(-force), capped at 85% per call, so one pass never
            // clears a cell. Example: length 0.1, no pressure, a fully wet cell, full contact and
            // a streak of 1 give force 0.5 and a part of about 0.39.
            float part = (float) Math.clamp(1 - Math.exp(-force), 0, 0.85);
            float m = canvas.mass[i] * part, w = canvas.liquid[i] * part;
            canvas.mass[i] -= m;
            canvas.liquid[i] -= w;
            removed += m;
            water += w;
            // The stroke partly rewets what remains.
            canvas.liquid[i] = Math.min(canvas.mass[i],
                    canvas.liquid[i] + canvas.mass[i] * (float) (length * 0.2 * contact));
        }
        if (removed > 0f) canvas.revision++;
        return new Cut(removed, water);
    }

    private BrushScrub() {}
}
