/*
 * Holds the global blood tint, opacity, softness and outline as static fields. configure clamps
 * and parses new settings and then has CompatibleMaterial rebuild, while red, green and blue split
 * a 0xRRGGBB value into channels from 0 to 1.
 */
package dev.elrerel.hematic.core;

/** Blood tint, opacity and outline settings. */
public final class BloodAppearance {
    public static float opacity = 1f;
    public static float softness = 0f;
    public static float outline = 0f;
    public static int color = 0x940616;
    public static int outlineColor = 0x21040a;

    public static int parse(String value, int fallback) {
        try {
            // Strips any '#', reads the rest as hex and keeps the low 24 bits. A null, empty,
            // unparsable or overflowing value returns fallback.
            return Integer.parseInt(value.replace("#", ""), 16) & 0xffffff;
        } catch (RuntimeException ignored) {
            return fallback;
        }
    }

    public static void configure(double alpha, double soft, String blood, String edge, double strength) {
        // Opacity is clamped to 0.1..1, so finite settings never make blood fully invisible;
        // softness and outline are clamped to 0..1.
        opacity = (float) Math.max(0.1, Math.min(1.0, alpha));
        softness = (float) Math.max(0.0, Math.min(1.0, soft));
        outline = (float) Math.max(0.0, Math.min(1.0, strength));
        color = parse(blood, 0x940616);
        outlineColor = parse(edge, 0x21040a);
        CompatibleMaterial.rebuild();
    }

    public static float red(int color) { return ((color >>> 16) & 255) / 255f; }
    public static float green(int color) { return ((color >>> 8) & 255) / 255f; }
    public static float blue(int color) { return (color & 255) / 255f; }

    private BloodAppearance() {}
}
