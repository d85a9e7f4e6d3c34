/*
 * Generates a blood pattern for coat overlays that is fixed by the entity's UUID. stencil seeds a
 * Random from the UUID and paints overlapping elliptical drops into a strength mask and a
 * threshold mask. pixel compares each pixel's threshold with the blood amount of its body region,
 * so drops appear progressively as the amount rises. region maps atlas pixels to regions, and the
 * final colour is clipped by CoatCoverage and recoloured through FluidPalette.
 */
package dev.elrerel.hematic.core;

import java.util.Arrays;
import java.util.Random;
import java.util.UUID;

/** Coat blood pattern derived from the entity UUID, region amounts and atlas position. */
public final class CoatPattern {
    public static int size(boolean humanoid, float width, float height) {
        // Small humanoids use the 64px atlas, everything else 128px.
        return humanoid && width < 1.5 && height < 2.6 ? 64 : 128;
    }

    /** Stamps seeded elliptical drops into the strength and threshold masks. */
    public static void stencil(UUID id, int size, byte[] strength, byte[] threshold) {
        // strength is not reset here; a drop only overwrites pixels where its ink is larger than
        // what is already stored.
        Arrays.fill(threshold, (byte) 255);
        Random random = new Random(id.getMostSignificantBits() ^ id.getLeastSignificantBits());
        // The 64px atlas gets 68 drops and the 128px atlas gets 220.
        int drops = size == 64 ? 68 : 220;
        for (int drop = 0; drop < drops; drop++) {
            double x = random.nextDouble() * size;
            double y = random.nextDouble() * size;
            double rx = 0.45 + random.nextDouble() * 1.25;
            // Drops are 1.2 to 2.8 times as tall as they are wide.
            double ry = rx * (1.2 + random.nextDouble() * 1.6);
            int gate = random.nextInt(230);
            for (int py = Math.max(0, (int) (y - ry)); py <= Math.min(size - 1, (int) (y + ry)); py++) {
                for (int px = Math.max(0, (int) (x - rx)); px <= Math.min(size - 1, (int) (x + rx)); px++) {
                    double dx = (px + 0.5 - x) / rx, dy = (py + 0.5 - y) / ry;
                    double q = dx * dx + dy * dy;
                    if (q >= 1) continue;
                    int i = px + py * size;
                    // Ink fades from 230 at the drop centre to 0 at its rim. Each pixel keeps the
                    // strongest drop covering it, along with that drop's gate.
                    int ink = (int) (230.0 * Math.sqrt(1 - q));
                    if (ink > (strength[i] & 255)) {
                        strength[i] = (byte) ink;
                        threshold[i] = (byte) gate;
                    }
                }
            }
        }
    }

    public static int region(byte[] regions, boolean humanoid, int x, int y, int size) {
        if (!humanoid) {
            int best = 7;
            // Without a humanoid layout, the region with the largest amount wins. Index 7 holds
            // unless a region beats it, and among equal larger values the lowest index wins.
            for (int i = 0; i < 8; i++) if ((regions[i] & 255) > (regions[best] & 255)) best = i;
            return best;
        }
        // Coordinates are first scaled to the 64px layout. The top 16 rows are region 0, the
        // bottom 16 rows split at x 32 into 5 and 3, and the middle band splits by column into 4,
        // 1, 6 and 2. Example: (20, 30) on a 64 atlas is region 1.
        x = x * 64 / size;
        y = y * 64 / size;
        if (y < 16) return 0;
        if (y >= 48) return x < 32 ? 5 : 3;
        if (x < 16) return 4;
        if (x < 40) return x >= 32 ? 6 : 1;
        return 2;
    }

    /** Packed ABGR colour of one coat pixel, clipped to the skin coverage. */
    public static int pixel(byte[] regions, boolean humanoid, boolean pixel, byte[] coverage,
                            int x, int y, int size, byte[] strength, byte[] threshold) {
        int zone = region(regions, humanoid, x, y, size);
        int i = x + y * size;
        double amount = Math.min(1, (regions[zone] & 255) / 255.0 * 0.9
                + (regions[7] & 255) / 255.0 * 0.25);
        double wet = (regions[zone + 8] & 255) / 255.0;
        // Density is 0 until amount*255 reaches the pixel's threshold and reaches the full
        // strength 42 units above it. Example: amount 0.5 gives 127.5, so a threshold of 100
        // yields 27.5/42, about 0.65 of strength.
        double density = (strength[i] & 255) / 255.0 * Math.clamp((amount * 255.0 - (threshold[i] & 255)) / 42.0, 0, 1);
        // Alpha is twice the density, capped at 0.96, and coat coordinates are scaled down to the
        // 64px coverage mask.
        int alpha = CoatCoverage.clip((int) (Math.min(0.96, density * 2.0) * 255), coverage, x * CoatCoverage.SIZE / size, y * CoatCoverage.SIZE / size);
        int r = pixel ? (density > 0.7 ? 88 : 164) : (int) (68 + wet * 51);
        int g = pixel ? 12 : 7;
        int b = pixel ? 35 : 9;
        // Red is stored in the low byte. Non-pixel style brightens red with wetness from 68 to
        // 119.
        int color = alpha << 24 | b << 16 | g << 8 | r;
        // Only region arrays of at least 24 bytes carry a tint byte at zone+16; shorter arrays
        // pass 0.
        return FluidPalette.recolor(color, regions.length >= 24 ? regions[zone + 16] & 255 : 0);
    }

    private CoatPattern() {}
}
