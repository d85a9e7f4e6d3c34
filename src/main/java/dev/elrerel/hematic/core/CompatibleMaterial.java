/*
 * Precomputes packed colours for every pair of mass and wetness bytes from the current
 * BloodAppearance settings, so drawing needs one lookup and a recolour. The static initializer
 * fills the table once; rebuild must run again for later setting changes to show. pixel blends two
 * packed cells, picks a slot from the dominant cell's pigment byte and hands the entry to
 * FluidPalette.recolor.
 */
package dev.elrerel.hematic.core;

/**
 * Precomputed fluid colours, indexed by a mass byte and a wetness byte, for
 * each drawing style and for the blood, recoloured and snow variants.
 */
public final class CompatibleMaterial
{
    /**
     * Indexed [style: 0 smooth, 1 pixel][slot: 0 tinted, 1 base, 2 tinted with snow, 3 base with
     * snow][mass + wet × 256].
     */
    private static final int[][][] COLORS = new int[2][4][256 * 256];

    static { rebuild(); }

    public static void rebuild()
    {
        // Per-channel offset of the configured blood colour from a fixed reference tone; slot 0
        // adds it, scaled by ambient, to the base tone.
        double backRed = BloodAppearance.red(BloodAppearance.color) - 0.5803921568627451;
        double backGreen = BloodAppearance.green(BloodAppearance.color) - 0.023529411764705882;
        double backBlue = BloodAppearance.blue(BloodAppearance.color) - 0.08627450980392157;

        for (int mass = 0; mass < 256; ++mass) {
            double depth = mass / 255.0;
            // The mass byte is logarithmic: decode it, then turn the mass into an
            // exponential optical thickness.
            double translatedDepth = Math.expm1(depth * 7.965893) / 240.0;
            double extinction = 58.0;
            // Example: a decoded depth of 0.02 gives 1 − e^−1.16 ≈ 0.69; mass 0 gives 0.
            double thickness = 1.0 - Math.exp(-translatedDepth * extinction);
            // Outline strength is full at a decoded depth of 0.001 or less and fades to 0 by
            // 0.015, so only thin edges take the outline colour.
            double inkRim = BloodAppearance.outline
                    * (1.0 - smooth((translatedDepth - 0.001) / 0.014));

            for (int isPixel = 0; isPixel < 2; ++isPixel) {
                // Coverage ramps in with a smoothstep, starting later and over a shorter span for
                // pixel style; higher softness widens both ramps, and mass 0 gives alpha 0 in
                // either style.
                double alpha = isPixel == 1
                        ? smooth((translatedDepth - 0.001) / (0.001 * (1.0f + BloodAppearance.softness * 6.0f)))
                        : smooth((translatedDepth - 0.0009) / (0.0025 * (1.0f + BloodAppearance.softness * 3.0f)));
                for (int wet = 0; wet < 256; ++wet) {
                    double w = wet / 255.0;
                    double red;
                    double green;
                    double blue;
                    if (isPixel == 1) {
                        // Pixel style: three flat tones by thickness.
                        red = thickness > 0.75 ? 0.27 : thickness > 0.35 ? 0.48 : 0.68;
                        green = thickness > 0.75 ? 0.02 : thickness > 0.35 ? 0.03 : 0.055;
                        blue = thickness > 0.75 ? 0.065 : thickness > 0.35 ? 0.095 : 0.13;
                    } else {
                        // Smooth style: darker when thick, brighter when wet.
                        red = (0.48 - 0.375 * thickness) * (0.79 + 0.21 * w);
                        // Smooth channels fall linearly with thickness and rise with wetness: red
                        // runs from 0.48 (thickness 0, w 1) down to about 0.083 (thickness 1, w
                        // 0).
                        green = (0.018 - (0.018 - 0.006) * thickness) * (0.90 + 0.10 * w);
                        blue = (0.055 - 0.032 * thickness) * (0.86 + 0.14 * w);
                    }

                    double ambient = red / 0.5803921568627451;
                    int id = mass + (wet << 8);
                    // Slot 1 keeps the base tone for recolouring; slot 0 shifts it
                    // towards the configured blood colour and outline.
                    COLORS[isPixel][1][id] = rgba(red * (1.0 - inkRim),
                            green * (1.0 - inkRim), blue * (1.0 - inkRim), alpha * 0.98 * BloodAppearance.opacity);
                    COLORS[isPixel][0][id] = rgba((red + ambient * backRed) * (1.0 - inkRim) + BloodAppearance.red(BloodAppearance.outlineColor) * inkRim,
                            (green + ambient * backGreen) * (1.0 - inkRim) + BloodAppearance.green(BloodAppearance.outlineColor) * inkRim,
                            (blue + ambient * backBlue) * (1.0 - inkRim) + BloodAppearance.blue(BloodAppearance.outlineColor) * inkRim,
                            alpha * 0.98 * BloodAppearance.opacity);

                    // Snow variants: thinner layers are blended further towards snow.
                    double snow = 0.18 + 0.25 * (1.0 - thickness);
                    // The snow slots are derived from the already packed slots 0 and 1, so they
                    // must be written after them; the blend amount runs from 0.18 at full
                    // thickness to 0.43 at none.
                    int tinted = COLORS[isPixel][0][id];
                    int base = COLORS[isPixel][1][id];
                    COLORS[isPixel][2][id] = snow(tinted, snow);
                    COLORS[isPixel][3][id] = snow(base, snow);
                }
            }
        }
    }

    private static int snow(int value, double amount)
    {
        return rgba(((value & 255) / 255.0) * (1 - amount) + 0.95 * amount,
                ((value >>> 8 & 255) / 255.0) * (1 - amount) + 0.32 * amount,
                ((value >>> 16 & 255) / 255.0) * (1 - amount) + 0.40 * amount, (value >>> 24) / 255.0);
    }

    /**
     * Smoothstep 3v² − 2v³ after clamping to [0, 1]; for example 0.25 gives 0.15625.
     */
    private static double smooth(double value)
    {
        value = Math.clamp(value, 0, 1);
        return value * value * (3 - 2 * value);
    }

    private static int channel(double value)
    {
        return (int) Math.round(Math.clamp(value, 0, 1) * 255);
    }

    private static int rgba(double red, double green, double blue, double alpha)
    {
        return channel(red) | channel(green) << 8 | channel(blue) << 16 | channel(alpha) << 24;
    }

    public static int pixel(int first, int second, int blend, boolean pixelStyle)
    {
        blend = Math.clamp(blend, 0, 255);
        // Rounded linear blend of the mass bytes: mass 200 and 100 at blend 64 give (200 × 191 +
        // 100 × 64 + 127) / 255 = 175.
        int mass = ((first & 255) * (255 - blend) + (second & 255) * blend + 127) / 255;
        int wet = ((first >>> 8 & 255) * (255 - blend) + (second >>> 8 & 255) * blend + 127) / 255;
        // Pigment follows the first cell while blend is under half and its top byte is non-zero,
        // otherwise the second.
        int activeFirst = blend < 128 && first >>> 24 != 0 ? first : second;
        int pigment = activeFirst >>> 16 & 255;
        int pattern = (pigment & 128) != 0 ? 2 : 0;
        // Pigment bit 7 picks the snow pair; a fluid id of 0 in the low bits takes the tinted
        // slot, returned unchanged, and any other id takes the base slot, recoloured with that
        // fluid's tint.
        int base = COLORS[pixelStyle ? 1 : 0][pattern + ((pigment & 127) == 0 ? 0 : 1)][mass + (wet << 8)];
        return FluidPalette.recolor(base, pigment & 127);
    }

    private CompatibleMaterial() {}
}
