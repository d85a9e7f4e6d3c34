/*
 * Generates a reproducible set of gore fragments from a salted Random: a frame is built from the
 * hit direction, and a count is chosen from kind, strength and body size. Each fragment then draws
 * its material, heading, speed, shape, start offset, colour, orientation, spin and lifetime in a
 * fixed order. A non-zero material id limits fragments to flesh and organ pieces coloured from
 * that fluid's tint.
 */
package dev.elrerel.hematic.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic gore fragments for a head hit or a blast.
 */
public final class GorePattern
{
    /** Upper bound on fragments emitted by a blast. */
    public static final int MAX_CHUNKS = 26;
    public enum Kind { HEAD, BLAST }

    /**
     * Each constant lists the RGB shades a fragment picks from uniformly when no fluid id is
     * given.
     */
    public enum Material
    {
        BRAIN(0xD9A7AA, 0xC68F95, 0xE4BCB9, 0xB97A83), FLESH(0x7C1019, 0x8F1822, 0x6A0C14, 0x9C2129),
        ORGAN(0x4E080E, 0x5C0B13, 0x3F060B), BONE(0xEBE3D1, 0xDCD1BA, 0xF1EBDE);

        final int[] colors;
        Material(int...colors) { this.colors = colors; }
    }

    /** One emitted fragment: material, colour, position, velocity, size, orientation, spin and lifetime. */
    public record Chunk(Material material, int rgb, double x, double y, double z,
        double vx, double vy, double vz, float sx, float sy, float sz,
        float yaw, float pitch, float spin, int life) {}

    /**
     * power is held in [0, 1] and body in [0.5, 1.8]; body scales only the blast count and blast
     * fragment size.
     */
    public static List<Chunk> emit(Kind kind, Vec3 origin, Vec3 direction, float power,
        float body, int material, long salt)
    {
        Random random = new Random(salt);
        double strength = clamp(power, 0, 1);
        double scale = clamp(body, 0.5, 1.8);
        Vec3 forward = unit(direction, new Vec3(0, 0.2, 1));
        // Side falls back to +X when the direction is vertical; up then completes the frame.
        Vec3 side = unit(forward.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0));
        Vec3 up = unit(side.cross(forward), new Vec3(0, 1, 0));
        // Stronger hits and larger bodies give more fragments; blasts are capped.
        int count = kind == Kind.HEAD
            ? (int) Math.round(7 + strength * 7)
            : (int) Math.round(Math.min(MAX_CHUNKS, (12 + strength * 10) * Math.sqrt(scale)));
        // Heads give 7 to 14 fragments (strength 0.5 rounds 10.5 to 11). Blasts give (12 + 10 ×
        // strength) × √body, so strength 1 with body 1.8 gives 29.5, capped at 26.
        List<Chunk> out = new ArrayList<>(count);

        for (int index = 0; index < count; ++index) {
            Material fragment = material(kind, material, random);
            Vec3 heading;
            double speed;
            if (kind == Kind.HEAD) {
                // Cone around the hit direction, lifted slightly upward.
                double theta = 0.62 * Math.sqrt(random.nextDouble());
                // The square root spreads headings evenly over the cone's disc up to 0.62 radians;
                // the +0.18 upward term is applied before the normalization below.
                double phi = random.nextDouble() * Math.PI * 2;
                heading = forward.scale(Math.cos(theta))
                    .add(side.scale(Math.sin(theta) * Math.cos(phi)))
                    .add(up.scale(Math.sin(theta) * Math.sin(phi) + 0.18));
                speed = (0.14 + strength * 0.20) * (0.6 + random.nextDouble() * 0.7);
                // Some fragments just drop out slowly.
                if (random.nextFloat() < 0.18) {
                    // Replaces heading and speed even though the cone draws were already consumed,
                    // which keeps the draw order fixed.
                    heading = new Vec3((random.nextDouble() - 0.5) * 0.4, -0.2,
                        (random.nextDouble() - 0.5) * 0.4);
                    speed = 0.05 + random.nextDouble() * 0.05;
                }
            } else {
                Vec3 scatter = new Vec3(random.nextGaussian(), Math.abs(random.nextGaussian()) * 0.8,
                    random.nextGaussian());
                // The scatter has a non-negative height and is then biased along the hit direction
                // and upward before normalization.
                heading = unit(scatter, up).add(forward.scale(0.9)).add(0, 0.35, 0);
                speed = (0.18 + strength * 0.30) * (0.55 + random.nextDouble() * 0.8);
            }
            heading = unit(heading, forward);
            // Head fragments measure 0.035 to 0.075; blast fragments measure 0.05 to 0.12 before
            // scaling by body.
            double feature = kind == Kind.HEAD
                ? 0.035 + random.nextDouble() * 0.040
                : 0.050 + random.nextDouble() * 0.070;
            feature *= kind == Kind.HEAD ? 1.0 : scale;
            double sx, sy, sz;
            // Only FLESH reaches default, so only it draws random proportions; bone is a flat
            // shard from heads and a long splinter from blasts.
            switch (fragment) {
                case BRAIN -> { sx = feature * 1.15; sy = feature * 0.85; sz = feature * 1.0; }
                case BONE -> {
                    if (kind == Kind.HEAD) {
                        sx = feature * 1.1; sy = feature * 0.3; sz = feature * 0.8;
                    } else {
                        sx = sy = feature * 0.35; sz = feature * 1.7;
                    }
                }
                case ORGAN -> { sx = feature * 1.2; sy = feature * 0.7; sz = feature * 1.1; }
                default -> {
                    sx = feature * (0.8 + random.nextDouble() * 0.5);
                    sy = feature * (0.6 + random.nextDouble() * 0.5);
                    sz = feature * (0.8 + random.nextDouble() * 0.5);
                }
            }
            Vec3 from = origin.add(heading.scale(0.05 + random.nextDouble() * 0.08));
            // A fluid colour is its tint darkened by a factor of 0.55 to 1.
            int color = material == 0 ? fragment.colors[random.nextInt(fragment.colors.length)]
                : tint(FluidPalette.of(material).rgb, 0.55 + random.nextDouble() * 0.45);
            // Yaw spans 0 to 2π, pitch 0 to π, spin ±0.45, and lifetime 160 to 239.
            out.add(new Chunk(fragment, color, from.x, from.y, from.z,
                heading.x * speed, heading.y * speed, heading.z * speed,
                (float) sx, (float) sy, (float) sz,
                (float) (random.nextDouble() * Math.PI * 2), (float) (random.nextDouble() * Math.PI),
                (float) ((random.nextDouble() - 0.5) * 0.9), 160 + random.nextInt(80)));
        }
        return out;
    }

    /**
     * With a pigment, either kind gives 30% organ and 70% flesh; otherwise heads roll 45% brain,
     * 35% flesh, 20% bone, and blasts 55% flesh, 25% organ, 20% bone.
     */
    private static Material material(Kind kind, int pigment, Random random)
    {
        if (pigment != 0) return random.nextFloat() < 0.30f ? Material.ORGAN : Material.FLESH;
        float roll = random.nextFloat();
        if (kind == Kind.HEAD) return roll < 0.45f ? Material.BRAIN : roll < 0.80f ? Material.FLESH : Material.BONE;
        return roll < 0.55f ? Material.FLESH : roll < 0.80f ? Material.ORGAN : Material.BONE;
    }

    /** Scales each channel of an RGB colour by k. */
    private static int tint(int rgb, double k)
    {
        // Each channel is truncated after scaling; for k in [0, 1] the results stay within a byte.
        int r = (int) ((rgb >> 16 & 0xFF) * k), g = (int) ((rgb >> 8 & 0xFF) * k), b = (int) ((rgb & 0xFF) * k);
        return r << 16 | g << 8 | b;
    }

    private static double clamp(double value, double lo, double hi) { return value < lo ? lo : Math.min(value, hi); }
    private static Vec3 unit(Vec3 v, Vec3 fallback) { return v == null || !Double.isFinite(v.lengthSqr()) || v.lengthSqr() <= 1.0e-10 ? fallback : v.normalize(); }

    private GorePattern() {}
}
