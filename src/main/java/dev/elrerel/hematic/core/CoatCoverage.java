/*
 * Builds 64×64 alpha masks from skin images by nearest sampling, merges several masks by taking
 * the larger alpha of each pixel, and scales an alpha value by a mask pixel. Together these make
 * coat overlays show only where some skin layer is opaque.
 */
package dev.elrerel.hematic.core;

/** Skin alpha mask used to clip coat overlays. */
public final class CoatCoverage {
    public static final int SIZE = 64;

    public static byte[] sample(int width, int height, int[] argb) {
        if (width <= 0 || height <= 0 || argb.length != width * height) {
            throw new IllegalArgumentException("Invalid skin size");
        }
        byte[] alpha = new byte[SIZE * SIZE];
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                // Reads the source pixel under the centre of each target pixel; a 128-wide skin is
                // read at x = 1, 3, 5 and so on.
                int sx = Math.min(width - 1, (2 * x + 1) * width / (SIZE * 2));
                int sy = Math.min(height - 1, (2 * y + 1) * height / (SIZE * 2));
                alpha[x + y * SIZE] = (byte) (argb[sx + sy * width] >>> 24);
            }
        }
        return alpha;
    }

    public static byte[] union(Iterable<byte[]> layers) {
        byte[] out = new byte[SIZE * SIZE];
        for (byte[] layer : layers) {
            if (layer.length != out.length) {
                throw new IllegalArgumentException("Invalid alpha mask");
            }
            for (int i = 0; i < out.length; i++) {
                out[i] = (byte) Math.max(out[i] & 255, layer[i] & 255);
            }
        }
        return out;
    }

    public static int clip(int alpha, byte[] mask, int x, int y) {
        // x and y are mask coordinates. Example: alpha 200 over mask value 128 gives 100.
        return alpha * (mask[x + y * SIZE] & 255) / 255;
    }

    private CoatCoverage() {}
}
