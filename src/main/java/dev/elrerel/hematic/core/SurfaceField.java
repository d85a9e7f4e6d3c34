/*
 * Packs a blood canvas and edge strips from its eight neighbours into a 28×28 texel array, with a
 * HALO-wide border so filtering across face edges sees the neighbouring blood. Each texel holds
 * mass in bits 0–7, wetness in bits 8–15 and pigment in bits 16–23, under full alpha. Snow-covered
 * regions are marked and thinned, and then empty texels borrow pigment from a neighbour.
 */
package dev.elrerel.hematic.core;

/** A centre face surrounded by fixed halo regions taken from its neighbours. */
public final class SurfaceField {
    public static final int HALO = 2, SIZE = 28;
    /**
     * du and dv each range over -1 to 1, and a null result leaves that region zero.
     */
    public interface Neighbors { BloodCanvas get(int du, int dv); }
    public interface PackedNeighbors { byte[] get(int du, int dv); }
    public interface SnowNeighbors { boolean snow(int du, int dv); }

    public static int[] pixels(Neighbors neighbors) {
        return packedPixels(((u, v) -> {
            var canvas = neighbors.get(u, v);
            return canvas == null ? null : canvas.packed();
        }));
    }

    public static int[] packedPixels(PackedNeighbors neighbors) {
        return packedPixels(neighbors, (u, v) -> false);
    }

    public static int[] packedPixels(PackedNeighbors neighbors, SnowNeighbors snow) {
        var out = new int[SIZE * SIZE];
        boolean pigmented = false;
        for (int sv = -1; sv <= 1; sv++) for (int su = -1; su <= 1; su++) {
            var packed = neighbors.get(su, sv);
            if (packed == null) continue;
            boolean inSnow = snow.snow(su, sv);
            // A neighbour on the negative side supplies its last HALO rows or columns, starting at
            // 22, and one on the positive side supplies its first; the centre is copied whole at
            // offset HALO.
            int sx = su < 0 ? 22 : 0, sy = sv < 0 ? 22 : 0;
            int dx = su < 0 ? 0 : su == 0 ? HALO : SIZE - HALO;
            int dy = sv < 0 ? 0 : sv == 0 ? HALO : SIZE - HALO;
            int w = su == 0 ? BloodCanvas.N : HALO, h = sv == 0 ? BloodCanvas.N : HALO;
            for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) {
                int s = sx + x + (sy + y) * BloodCanvas.N;
                // Packed data holds the mass plane first, then wetness at +576 and, only in the
                // 1728-byte form, pigment at +1152.
                int pigment = packed.length == 1728
                    ? packed[s + 1152] & 0xff : 0;
                int mass = packed[s] & 0xff, wet = packed[s + 576] & 0xff;
                if (inSnow) {
                    // Snow sets the pigment's high bit, lowers mass by (1 − noise)·12 using noise
                    // with a fixed key, and keeps 20% of the wetness.
                    pigment |= 0x80;
                    mass = Math.max(0, mass - (int) ((1.0 - BloodCanvas.noise(
                        s % BloodCanvas.N, s / BloodCanvas.N, 0x534E4F57L)) * 12));
                    wet = (int) (wet * .20);
                }
                pigmented |= pigment != 0;
                out[dx + x + (dy + y) * SIZE] = 0xff000000 | mass | (wet << 8) | (pigment << 16);
            }
        }
        if (!pigmented) return out;
        // Empty texels take the pigment of their densest neighbour, so filtering at edges keeps the colour.
        var filled = new int[out.length];
        // Fill values are read from the unmodified array into a separate one, so borrowed pigment
        // never spreads further. An empty texel with no massed neighbour ends with pigment 0 and
        // loses any snow bit.
        for (int y = 0; y < SIZE; y++) for (int x = 0; x < SIZE; x++) {
            int i = x + y * SIZE;
            if ((out[i] & 0xff) != 0) continue;
            int best = 0, pigment = 0;
            for (int oy = -1; oy <= 1; oy++) for (int ox = -1; ox <= 1; ox++) {
                int sx = x + ox, sy = y + oy;
                if (sx < 0 || sy < 0 || sx >= SIZE || sy >= SIZE) continue;
                int value = out[sx + sy * SIZE], mass = value & 0xff;
                if (mass > best) { best = mass; pigment = value & 0xff0000; }
            }
            filled[i] = pigment;
        }
        for (int i = 0; i < out.length; i++) if ((out[i] & 0xff) == 0) out[i] = (out[i] & ~0x00ff0000) | filled[i];
        return out;
    }

    private SurfaceField() {}
}
