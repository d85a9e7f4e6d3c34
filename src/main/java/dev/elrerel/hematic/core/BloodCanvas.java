/*
 * Stores blood on a 24×24 grid of cells over a unit square. Each cell keeps a total mass, the
 * liquid part of it, a support flag and a pigment. Blood is added by stamping a Splatter's weights
 * through deposit, stamp and apply, removed by extract, wash and strokes, and dried by age, which
 * only shrinks liquid. Changes bump revision, which packed checks before reusing its cached
 * three-layer encoding. unpack, readPacked and restore rebuild canvases from that encoding or from
 * raw grids of another size.
 */
package dev.elrerel.hematic.core;

import java.util.Arrays;

public final class BloodCanvas {
    public static final int N = 24;
    public static final int CELLS = N * N;

    /**
     * Per-cell arrays are indexed x + y*N. wetness reads liquid over mass and caps the ratio at 1.
     */
    public final float[] mass = new float[CELLS];
    public final float[] liquid = new float[CELLS];
    /**
     * Cells start supported. An unsupported cell gets zero weight in weights and so receives
     * nothing from stamps.
     */
    public final boolean[] supported = new boolean[CELLS];
    public final byte[] pigments = new byte[CELLS];
    public byte paintPigment;
    public long lastTick;
    public long lastPaintTick;
    public long lastMaintenance;
    public int revision;

    public static final float DENSITY_SCALE = 1f;
    private byte[] packedCache;
    private int packedRevision = -1;

    public BloodCanvas() {
        Arrays.fill(supported, true);
    }

    public float total() {
        float sum = 0f;
        for (float value : mass) sum += value;
        return sum;
    }

    public float wetness(int i) {
        // Cells with almost no mass count as dry, which avoids dividing by zero.
        return mass[i] > 1.0e-8 ? Math.min(1f, liquid[i] / mass[i]) : 0f;
    }

    public boolean active() {
        for (float w : liquid) if (w > 2.0e-6) return true;
        return false;
    }

    /**
     * Adds amount as a POOL-shaped splatter centred at u, v with no offset and returns how much
     * the cells accepted.
     */
    public float deposit(double u, double v, double ru, double rv, float amount, float wet, long seed) {
        return stamp(new Splatter(u, v, ru, rv, 0, 0, seed, Splatter.Kind.POOL), 0, 0, amount, wet, 0, 0);
    }

    public float stamp(Splatter shape, double offsetU, double offsetV, float amount, float wet,
                       double seedOffsetU, double seedOffsetV) {
        double[] weights = weights(shape, offsetU, offsetV);
        double sum = 0;
        for (double weight : weights) sum += weight;
        return apply(weights, sum, amount, wet);
    }

    /**
     * Only cells inside the shape's bounding box, shifted by the offset and clipped to the grid,
     * are evaluated. Each cell is sampled at its centre plus the offset, which puts it in the
     * shape's coordinates.
     */
    public double[] weights(Splatter shape, double offsetU, double offsetV) {
        double[] weights = new double[CELLS];
        double bound = shape.bound();
        int minX = Math.max(0, (int) Math.floor((shape.u - bound - offsetU) * N));
        int maxX = Math.min(N - 1, (int) Math.ceil((shape.u + bound - offsetU) * N));
        int minY = Math.max(0, (int) Math.floor((shape.v - bound - offsetV) * N));
        int maxY = Math.min(N - 1, (int) Math.ceil((shape.v + bound - offsetV) * N));
        for (int y = minY; y <= maxY; y++) for (int x = minX; x <= maxX; x++) if (supported[x + y * N]) {
            weights[x + y * N] = shape.weight((x + 0.5) / N + offsetU, (y + 0.5) / N + offsetV);
        }
        return weights;
    }

    /**
     * Total weight the shape would put on this canvas at offset u, v. Zero means it misses every
     * supported cell.
     */
    public double coverage(Splatter shape, double u, double v) {
        double sum = 0;
        for (double weight : weights(shape, u, v)) sum += weight;
        return sum;
    }

    public float apply(double[] weights, double sum, float amount, float wet) {
        // Non-positive, NaN or infinite amounts and shapes with no weight leave the canvas and
        // revision unchanged.
        if (!(amount > 0f) || !Float.isFinite(amount) || sum <= 1.0e-12) return 0f;
        float accepted = 0f;
        wet = Math.clamp(wet, 0f, 1f);
        for (int i = 0; i < CELLS; i++) if (weights[i] > 0) {
            // Each cell takes its weighted share of amount but never goes past 48 mass, and the
            // excess is not passed on to other cells. Example: amount 10 split evenly over two
            // cells, one already holding 45, adds 3 there and 5 to the other and returns 8.
            float add = Math.min(Math.max(0f, 48f - mass[i]),
                    (float) (amount * weights[i] / sum));
            // A cell switches to paintPigment only when the new blood exceeds 35% of its old mass,
            // so thin top-ups keep the old colour. An empty cell takes the new colour whenever it
            // receives any blood.
            if (add > mass[i] * 0.35f) pigments[i] = paintPigment;
            mass[i] += add;
            liquid[i] += add * wet;
            accepted += add;
        }
        if (accepted > 0) revision++;
        return accepted;
    }

    public record Removed(float mass, float liquid, byte pigment) {
        public Removed(float mass, float liquid) { this(mass, liquid, (byte) 0); }
    }

    public byte dominantPigment() {
        float[] totals = new float[FluidPalette.COUNT];
        // Mass-weighted vote over the palette entries. Ties go to the lowest ordinal, and an empty
        // canvas returns 0.
        for (int i = 0; i < CELLS; i++) totals[FluidPalette.of(pigments[i]).ordinal()] += mass[i];
        int best = 0;
        for (int i = 1; i < totals.length; i++) if (totals[i] > totals[best]) best = i;
        return (byte) best;
    }

    /**
     * Removes up to fraction of each cell's mass within radius of u, v, tapering linearly to
     * nothing at the edge. With wetOnly, the share is also scaled by wetness, so dry blood mostly
     * stays. Mass and liquid lose the same proportion, so a cell's wetness is unchanged. The
     * result reports the pigment most represented in what was taken.
     */
    public Removed extract(double u, double v, double radius, float fraction, boolean wetOnly) {
        float removed = 0f, water = 0f;
        float[] colors = new float[FluidPalette.COUNT];
        // The box bounds truncate toward zero. Cells in the box but outside the circle are skipped
        // by the distance test.
        int x0 = Math.max(0, (int) ((u - radius) * N));
        int x1 = Math.min(N - 1, (int) ((u + radius) * N));
        int y0 = Math.max(0, (int) ((v - radius) * N));
        int y1 = Math.min(N - 1, (int) ((v + radius) * N));
        for (int y = y0; y <= y1; y++) for (int x = x0; x <= x1; x++) {
            int i = x + y * N;
            double d = Math.hypot((x + 0.5) / N - u, (y + 0.5) / N - v);
            if (d >= radius || mass[i] <= 0) continue;
            float f = (float) ((1.0 - d / radius) * Math.clamp(fraction, 0f, 1f));
            if (wetOnly) f *= wetness(i);
            float m = mass[i] * f;
            float w = liquid[i] * f;
            mass[i] -= m;
            liquid[i] -= w;
            removed += m;
            water += w;
            colors[FluidPalette.of(pigments[i]).ordinal()] += m;
        }
        if (removed > 0) revision++;
        int best = 0;
        for (int i = 1; i < colors.length; i++) if (colors[i] > colors[best]) best = i;
        return new Removed(removed, water, (byte) best);
    }

    /**
     * Lifts 35% of the wet blood at the start point and redeposits what is not absorbed as a
     * stretched pool at the end point, keeping the lifted wetness and colour. The result is what
     * left the canvas: the absorbed part plus whatever the end cells could not take, with liquid
     * scaled in the same proportion.
     */
    public Removed stroke(double u0, double v0, double u1, double v1, double radius, float absorption) {
        Removed removed = extract(u0, v0, radius, 0.35f, true);
        float rest = removed.mass * (1f - Math.clamp(absorption, 0f, 1f));
        // paintPigment stays set after this call, so later apply calls also paint with the lifted
        // colour.
        paintPigment = removed.pigment;
        float accepted = deposit(u1, v1, radius * 1.3, radius * 0.75, rest,
                removed.mass > 0 ? removed.liquid / removed.mass : 0f, 31L);
        return new Removed(removed.mass - accepted, removed.liquid * (removed.mass > 0
                ? (removed.mass - accepted) / removed.mass : 0f), removed.pigment);
    }

    /**
     * Liquid decays exponentially with the elapsed ticks. After dryingTicks ticks it is exp(-3.5),
     * about 3%, of what it was, and drying times under 20 count as 20. Mass is untouched, so blood
     * dries rather than vanishes. A clock that stands still or goes backwards changes nothing.
     */
    public void age(long now, int dryingTicks) {
        long elapsed = Math.max(0, now - lastTick);
        if (elapsed == 0) return;
        float evaporation = (float) Math.exp(-elapsed * 3.5 / Math.max(20, dryingTicks));
        for (int i = 0; i < CELLS; i++) liquid[i] *= evaporation;
        lastTick = now;
        revision++;
    }

    /**
     * Scales both layers by keep, so each cell's wetness stays the same.
     */
    public void wash(float keep) {
        for (int i = 0; i < CELLS; i++) {
            mass[i] *= keep;
            liquid[i] *= keep;
        }
        revision++;
    }

    /** Three layers: log-encoded mass, wetness, then pigment. */
    public byte[] packed() {
        // The cache is reused only while revision is unchanged. The same array is returned each
        // time, so writing into it would alter later results.
        if (packedRevision == revision && packedCache != null) return packedCache;
        byte[] out = new byte[CELLS * 3];
        for (int i = 0; i < CELLS; i++) {
            // Mass is multiplied by 240 and log-compressed so that mass 12 (2880 after scaling)
            // maps to 255. Larger masses saturate at 255. Wetness becomes 0..255, and pigment is
            // copied as is.
            out[i] = (byte) Math.clamp(Math.round(Math.log1p(mass[i] * STORAGE_CAPACITY) / LOG_MAX * 255.0),
                    0, 255);
            out[i + CELLS] = (byte) Math.round(wetness(i) * 255f);
            out[i + CELLS * 2] = pigments[i];
        }
        packedRevision = revision;
        packedCache = out;
        return out;
    }

    public static BloodCanvas unpack(byte[] values) { BloodCanvas c = new BloodCanvas(); readPacked(c, values); return c; }

    public static void readPacked(BloodCanvas c, byte[] values) {
        // Only two-layer arrays (without pigment) and three-layer arrays are read; any other
        // length leaves the canvas untouched. Two-layer input gets pigment 0.
        if (values.length != CELLS * 2 && values.length != CELLS * 3) return;
        for (int i = 0; i < CELLS; i++) {
            c.pigments[i] = values.length == CELLS * 3 ? (byte) FluidPalette.of(values[i + CELLS * 2]).ordinal() : 0;
            c.mass[i] = DECODE[Byte.toUnsignedInt(values[i])];
            // Liquid is rebuilt as mass times the stored wetness, so it cannot exceed mass.
            c.liquid[i] = c.mass[i] * (Byte.toUnsignedInt(values[i + CELLS])) / 255f;
        }
        c.revision++;
    }

    /**
     * Builds a 24x24 canvas from a square solid/water grid of any resolution
     * up to 128 by integrating the source cells area-weighted onto the
     * destination cells. Extra arrays are ignored.
     */
    public static BloodCanvas restore(float[] solids, float[] water, float[]... ignored) {
        BloodCanvas f = new BloodCanvas();
        int old = (int) Math.round(Math.sqrt(solids.length));
        // A non-square grid, mismatched lengths, an empty grid or a side over 128 returns an empty
        // canvas.
        if (old * old != solids.length || solids.length != water.length || old < 1 || old > 128) return f;
        if (old == N) {
            // Same resolution: clamped copy.
            for (int i = 0; i < CELLS; i++) {
                f.mass[i] = Float.isFinite(solids[i]) ? Math.clamp(solids[i], 0f, 48f) : 0f;
                f.liquid[i] = Float.isFinite(water[i]) ? Math.clamp(water[i], 0f, f.mass[i]) : 0f;
            }
            return f;
        }
        for (int y = 0; y < N; y++) for (int x = 0; x < N; x++) {
            // Each destination cell visits the source cells that overlap it. area is the overlap
            // measured in source-cell units, so each source value is split among the cells it
            // touches and totals are kept. Example: from 48 to 24, each cell gathers four source
            // cells of area 1. From 12 to 24, each cell gets a quarter of one source cell.
            for (int oy = y * old / N; oy < Math.min(old, (int) Math.ceil((y + 1.0) * old / N)); oy++) {
                for (int ox = x * old / N; ox < Math.min(old, (int) Math.ceil((x + 1.0) * old / N)); ox++) {
                    int i = x + y * N, j = ox + oy * old;
                    double area = Math.max(0, Math.min((x + 1.0) / N, (ox + 1.0) / old)
                            - Math.max(x / (double) N, ox / (double) old))
                            * Math.max(0, Math.min((y + 1.0) / N, (oy + 1.0) / old)
                            - Math.max(y / (double) N, oy / (double) old)) * old * old;
                    float m = Float.isFinite(solids[j]) ? Math.clamp(solids[j], 0f, 48f) : 0f;
                    float w = Float.isFinite(water[j]) ? Math.clamp(water[j], 0f, m) : 0f;
                    f.mass[i] += m * area;
                    f.liquid[i] += w * area;
                }
            }
        }
        return f;
    }

    private static final float STORAGE_CAPACITY = 240f;
    /**
     * The log of the largest encodable scaled mass; dividing by it maps that mass to byte 255.
     */
    private static final double LOG_MAX = Math.log1p(2880.0);
    private static final float[] DECODE = new float[256];
    static {
        for (int i = 0; i < 256; i++) {
            // Inverse of the log1p encoding in packed().
            DECODE[i] = (float) Math.expm1(i / 255.0 * LOG_MAX) / STORAGE_CAPACITY;
        }
    }

    /**
     * Integer hash of cell coordinates and seed giving a value from 0 to 1 in 65536 steps; the
     * same inputs always give the same value.
     */
    public static double noise(int x, int y, long seed) {
        long n = seed + x * 374761393L + y * 668265263L;
        n = (n ^ (n >>> 13)) * 1274126177L;
        return ((n ^ (n >>> 16)) & 0xffff) / 65535.0;
    }
}
