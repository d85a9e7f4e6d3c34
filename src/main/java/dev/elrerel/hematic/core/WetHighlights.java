/*
 * Computes wet specular highlights for block faces. A Patch samples a face's u/v span on a grid
 * and stores offset points and rippled normals. sun turns a celestial angle, latitude, rain and
 * moon level into a light direction, colour and strength. mesh writes a GGX response for each grid
 * point into the patch's alpha array, overwriting it on every call, and then sends four vertices
 * per visible cell to a Sink. mask separately builds one highlight texture pixel from two blended
 * source pixels.
 */
package dev.elrerel.hematic.core;

import dev.elrerel.hematic.SurfaceKey;

import net.minecraft.core.Direction;
import net.minecraft.world.phys.Vec3;

/** Meshes GGX wet specular highlights on surface patches. */
public final class WetHighlights {
    /**
     * Number of cells per whole unit of u or v span, so the default 0..1 patch gets 8×8 cells and
     * 81 sample points.
     */
    public static final int GRID = 8;
    public static final int MAX_SURFACES = 96;
    public static final float MAX_ALPHA = 0.16F;
    public static final float ALPHA_GAIN = 4.0F;
    public static final double RANGE = 24.0;

    private WetHighlights() {}

    public record Sun(Vec3 direction, float red, float green, float blue, float strength) {}

    public static final class Patch {
        public final SurfaceKey key;
        private final double u0, v0, u1, v1;
        private final int cols, rows;
        private final Vec3[] points, normals;
        private final float[] alpha;
        public Patch(SurfaceKey key) { this(key, 0, 0, 1, 1); }
        public Patch(SurfaceKey key, double u0, double v0, double u1, double v1) {
            this.key = key; this.u0 = u0; this.v0 = v0; this.u1 = u1; this.v1 = v1;
            // Cell counts round up and never fall below 1, so a span of 0.3 gives ceil(2.4) = 3
            // columns, and a zero or reversed span still gives one column.
            cols = Math.max(1, (int) Math.ceil((u1 - u0) * GRID));
            rows = Math.max(1, (int) Math.ceil((v1 - v0) * GRID));
            points = new Vec3[(cols + 1) * (rows + 1)]; normals = new Vec3[points.length];
            alpha = new float[points.length];
            // Lifts every sample point slightly off the face along its normal.
            var offset = key.normal().scale(0.0017);
            for (int y = 0; y <= rows; y++) for (int x = 0; x <= cols; x++) {
                int i = x + y * (cols + 1);
                double u = u0 + (double) x / cols * (u1 - u0), v = v0 + (double) y / rows * (v1 - v0);
                points[i] = key.point(u, v).add(offset); normals[i] = normal(key, u, v);
            }
        }
    }

    /** Builds a highlight mask pixel: alpha from coverage, wetness and grain, colour lightened toward white. */
    public static int mask(int first, int second, int blend, boolean pixelStyle, long x, long y) {
        // Coverage is the alpha byte of the blended pixel.
        int pixel = CompatibleMaterial.pixel(first, second, blend, pixelStyle);
        int coverage = pixel >>> 24;
        // Blends bits 8–15 of the two inputs by blend/255 and divides by 255·255, so wet runs from
        // 0 to 1; both bytes at 255 give 1.
        double wet = (((first >>> 8) & 255) * (255 - blend) + ((second >>> 8) & 255) * blend) / 65_025.0;
        double grain = 1;
        if (pixelStyle) {
            // Hashes the pixel coordinates with the SplitMix64 finalizer steps below, and keeps
            // the low 8 bits as noise.
            long mixed = x * 7146057691288625177L ^ y * 0x9E3779B97F4A7C15L;
            mixed = (mixed ^ (mixed >>> 30)) * 0xBF58476D1CE4E5B9L;
            mixed = (mixed ^ (mixed >>> 27)) * 0x94D049BB133111EBL;
            double noise = ((mixed ^ (mixed >>> 31)) & 255) / 255.0;
            // Raising the noise to the fourth power biases the grain toward its 0.12 floor, so
            // noise 0.5 gives 0.12 + 0.88·0.0625 = 0.175.
            grain = 0.12 + 0.88 * noise * noise * noise * noise;
        }
        int rgb = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int channel = (pixel >>> shift) & 255;
            // Moves each RGB channel a quarter of the way toward 255, so 100 becomes round(138.75)
            // = 139.
            rgb |= Math.round(channel + (255 - channel) / 4.0f) << shift;
        }
        // Alpha is coverage·wet²·grain, which stays within 0..255, so the shift cannot spill into
        // other bits.
        return (int) Math.round(coverage * wet * wet * grain) << 24 | rgb;
    }

    public static Sun sun(double angle, double latitude, double rain, double moon, boolean sky) {
        double up = Math.cos(angle), forward = Math.sin(angle), tilt = Math.toRadians(latitude);
        // When the cosine is negative the direction is negated, so the night light sits opposite
        // the day one.
        boolean day = up >= 0; double side = day ? 1 : -1;
        var direction = new Vec3(-forward * side, up * Math.cos(tilt) * side, -up * Math.sin(tilt) * side).normalize();
        double height = Math.max(0, direction.y);
        // Strength ramps up by smoothstep over heights 0 to 0.12, rain removes up to 90%, night
        // keeps only 0.075·moon, and no sky gives 0.
        float strength = sky ? (float) (smooth(height / .12) * (1 - .9 * clamp(rain)) * (day ? 1 : .075 * clamp(moon))) : 0;
        // warm is 1 at the horizon and 0 from height 0.55 upward; warm 1 lowers green to 0.68 and
        // blue to 0.46.
        double warm = day ? 1 - smooth(height / .55) : 0;
        return new Sun(direction, day ? 1 : .65f, day ? (float) (.96 - .28 * warm) : .77f, day ? (float) (.88 - .42 * warm) : 1f, strength);
    }

    public static void mesh(Patch patch, Vec3 camera, Sun sun, double wetness, double exposure, Sink sink) {
        if (wetness < .005 || exposure <= 0 || sun.strength <= 0) return;
        var key = patch.key; boolean visible = false; int side = patch.cols + 1; float[] alpha = patch.alpha;
        for (int y = 0; y <= patch.rows; y++) for (int x = 0; x <= patch.cols; x++) {
            int i = x + y * side; Vec3 point = patch.points[i];
            var view = camera.subtract(point);
            float value = response(patch.normals[i], view, sun.direction, wetness, sun.strength * exposure);
            // 1/255 is the smallest step an 8-bit alpha can show; if no point reaches it, nothing
            // is emitted.
            alpha[i] = value; visible |= value >= 1 / 255f;
        }
        if (!visible) return;
        // Keep the emitted quad winding consistent with each face's outward normal.
        boolean reversed = key.face() == Direction.SOUTH || key.face() == Direction.DOWN || key.face() == Direction.WEST;
        int[][] quad = reversed
            ? new int[][] {{0,0},{1,0},{1,1},{0,1}} : new int[][] {{0,1},{1,1},{1,0},{0,0}};
        var normal = key.normal();
        for (int y = 0; y < patch.rows; y++) for (int x = 0; x < patch.cols; x++) {
            // Skips any cell whose four corner alphas are all below 1/255.
            if (Math.max(Math.max(alpha[x + y * side], alpha[x + 1 + y * side]),
                Math.max(alpha[x + (y + 1) * side], alpha[x + 1 + (y + 1) * side])) < 1 / 255f) continue;
            for (int[] corner : quad) {
                // Recomputes u and v with the same interpolation the Patch constructor used for
                // this corner.
                int cx = x + corner[0], cy = y + corner[1]; double u = patch.u0 + (double) cx / patch.cols * (patch.u1 - patch.u0),
                    v = patch.v0 + (double) cy / patch.rows * (patch.v1 - patch.v0);
                // Sends the flat face normal here, not the rippled sample normal.
                sink.vertex(patch.points[cx + cy * side], normal, u, v, alpha[cx + cy * side]);
            }
        }
    }

    public static float response(Vec3 normal, Vec3 view, Vec3 light, double wetness, double strength) {
        return response(normal, view.x, view.y, view.z, light, wetness, strength);
    }

    private static float response(Vec3 normal, double vx, double vy, double vz, Vec3 light, double wetness, double strength) {
        wetness = clamp(wetness); double length = vx * vx + vy * vy + vz * vz;
        // Returns 0 for dry surfaces, zero strength, or a camera sitting on the point.
        if (wetness < .005 || strength <= 0 || length < 1.0e-12) return 0;
        double inverse = 1 / Math.sqrt(length); vx *= inverse; vy *= inverse; vz *= inverse;
        double ndv = normal.x * vx + normal.y * vy + normal.z * vz, ndl = normal.dot(light);
        // Returns 0 when the point faces away from the viewer or the light.
        if (ndv <= 0 || ndl <= 0) return 0;
        double hx = vx + light.x, hy = vy + light.y, hz = vz + light.z;
        inverse = 1 / Math.sqrt(Math.max(1.0e-12, hx * hx + hy * hy + hz * hz));
        hx *= inverse; hy *= inverse; hz *= inverse;
        double nh = Math.max(0, normal.x * hx + normal.y * hy + normal.z * hz);
        double vh = Math.max(0, vx * hx + vy * hy + vz * hz);
        // Roughness runs from 0.13 when fully wet to 0.48 when dry, and GGX uses alpha =
        // roughness².
        double roughness = .13 + .35 * (1 - wetness), a = roughness * roughness, a2 = a * a;
        double denominator = nh * nh * (a2 - 1) + 1, distribution = a2 / (Math.PI * denominator * denominator);
        // Schlick-GGX geometry term with k = (roughness+1)²/8, applied to both the view and the
        // light.
        double k = (roughness + 1) * (roughness + 1) / 8, visibility = (ndv / (ndv * (1 - k) + k)) * (ndl / (ndl * (1 - k) + k));
        // Schlick Fresnel with a base reflectance of 0.028.
        double fresnel = .028 + .972 * Math.pow(1 - vh, 5), specular = distribution * visibility * fresnel
            / (4 * Math.max(.025, ndv)) * strength * wetness * wetness;
        // 1 − e^(−2s) saturates below MAX_ALPHA; s = 0.5 gives about 0.632·0.16 ≈ 0.101.
        return (float) (MAX_ALPHA * -Math.expm1(-specular * 2.0));
    }

    public static Vec3 normal(SurfaceKey key, double u, double v) {
        // a and b are the point's two coordinates that lie in the face plane.
        var point = key.point(u, v); double a = key.face().getAxis() == Direction.Axis.X ? point.z : point.x;
        double b = key.face().getAxis() == Direction.Axis.Y ? point.z : point.y;
        // Two summed sinusoids per axis give ripple slopes of at most 0.025.
        double du = .016 * Math.cos(a * 11.3 + b * 3.7) + .009 * Math.cos(a * 23.1 - b * 9.2);
        double dv = .016 * Math.sin(b * 12.7 - a * 2.9) + .009 * Math.sin(b * 21.7 + a * 7.1);
        // Places the ripple offsets on the two axes of the face plane, so adding them tilts the
        // normal without pushing it through the face.
        var tangent = key.face().getAxis() == Direction.Axis.X ? new Vec3(0, dv, du)
            : key.wall() ? new Vec3(du, dv, 0) : new Vec3(du, 0, dv);
        return key.normal().add(tangent).normalize();
    }

    public static double clamp(double value) { return Math.max(0, Math.min(1, value)); }
    /**
     * Smoothstep of the clamped input: 0 at 0, 1 at 1, with zero slope at both ends.
     */
    private static double smooth(double value) { value = clamp(value); return value * value * (3 - 2 * value); }

    public interface Sink { void vertex(Vec3 point, Vec3 normal, double u, double v, float alpha); }
}
