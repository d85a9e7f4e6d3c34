/*
 * Builds a reproducible spray of blood drops for one hit, drawing all randomness from one Random
 * seeded by the caller. emit checks its inputs, builds a side/up/normal frame from the hit
 * direction, jitters the per-kind source shares from mix, then draws a drop count and, for each
 * drop, a source through pick and a direction through around. Volume is split in proportion to
 * each drop's drawn size weight, and conserve puts the float rounding remainder on the largest
 * drop.
 */
package dev.elrerel.hematic.core;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.world.phys.Vec3;

/**
 * Deterministic drop spray for one combat event.
 *
 * <p>Each drop comes from one of five sources (carry, cast, burst, back, drip)
 * whose shares, speed and spread depend on the kind of hit. The emitted volume
 * is normalized to the given amount.
 */
public final class CombatPattern
{
    /** Upper bound on drops emitted for one event. */
    public static final int MAX_SAMPLES = 24;

    public enum Kind { IMPACT, SLASH, PROJECTILE, HEAVY, FALL, EXPLOSION, HEADSHOT, SHOTGUN, PUNCH }

    private enum Source { CARRY, CAST, BURST, BACK, DRIP }

    private CombatPattern() {}

    private static double clamp(double value, double lo, double hi) { return value < lo ? lo : Math.min(value, hi); }
    /**
     * Returns the fallback unnormalized when v is null, non-finite, or has a squared length of at
     * most 1e-10.
     */
    private static Vec3 unit(Vec3 v, Vec3 fallback) { return v == null || !Double.isFinite(v.lengthSqr()) || v.lengthSqr() <= 1.0e-10 ? fallback : v.normalize(); }

    private record Mix(double carry, double cast, double burst, double back, double drip, double speed, double spread) {}
    /** Source shares, base speed and spread for each kind of hit. */
    private static Mix mix(Kind kind, double power)
    {
        // The five shares in every row add up to 1.00, though emit renormalizes them after
        // jittering; PROJECTILE at power 1 gives speed 0.75 and spread 0.14.
        return switch (kind) {
            case IMPACT -> new Mix(0.34, 0.06, 0.22, 0.08, 0.30, 0.14 + 0.16 * power, 0.45);
            case SLASH -> new Mix(0.24, 0.40, 0.08, 0.06, 0.22, 0.24 + 0.24 * power, 0.30);
            case PROJECTILE -> new Mix(0.62, 0.00, 0.04, 0.10, 0.24, 0.30 + 0.45 * power, 0.07 + 0.07 * power);
            case HEAVY -> new Mix(0.26, 0.04, 0.38, 0.08, 0.24, 0.16 + 0.16 * power, 0.55);
            case FALL -> new Mix(0.00, 0.00, 0.78, 0.00, 0.22, 0.08 + 0.12 * power, 1.20);
            case EXPLOSION -> new Mix(0.60, 0.00, 0.30, 0.00, 0.10, 0.24 + 0.30 * power, 0.95);
            case HEADSHOT -> new Mix(0.66, 0.00, 0.08, 0.10, 0.16, 0.32 + 0.42 * power, 0.16 + 0.06 * power);
            case SHOTGUN -> new Mix(0.60, 0.00, 0.10, 0.10, 0.20, 0.26 + 0.40 * power, 0.26 + 0.20 * power);
            case PUNCH -> new Mix(0.30, 0.00, 0.16, 0.10, 0.44, 0.10 + 0.12 * power, 0.45);
        };
    }

    public static List<Ballistics.Drop> emit(Kind kind, Vec3 centre, Vec3 direction, Vec3 impactSide,
            float volume, float power, long seed) { return emit(kind, centre, direction, impactSide, volume, power, seed, false); }

    /** Arcade mode favours carry and burst over drip, throws drops faster and
     *  wider, and emits a few more of them. */
    public static List<Ballistics.Drop> emit(Kind kind, Vec3 centre, Vec3 direction, Vec3 impactSide,
            float volume, float power, long seed, boolean arcade)
    {
        // Non-positive or non-finite volume, or a null or non-finite centre, yields an empty
        // immutable list before any random draw.
        if (volume <= 0f || !Float.isFinite(volume) || centre == null || !Double.isFinite(centre.lengthSqr()))
            return List.of();
        double p = Float.isFinite(power) ? clamp(power, 0.15, 1.0) : 0.5;
        // Every later draw comes from this generator in a fixed order, so adding, removing or
        // reordering one changes every drop after it for the same seed.
        Random random = new Random(seed);
        Vec3 normal = unit(direction, new Vec3(0, 0.10, 1));
        // Side is impactSide with its component along normal removed; if that is missing or
        // parallel to normal it falls back to normal × world up, and to +X when normal is
        // vertical.
        Vec3 side = unit(impactSide == null ? null : impactSide.subtract(normal.scale(impactSide.dot(normal))),
                unit(normal.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0)));
        Vec3 up = unit(side.cross(normal), new Vec3(0, 1, 0));
        if (up.y < 0) up = up.scale(-1);

        if (kind == Kind.FALL) {
            normal = new Vec3(0, -1, 0);
            side = new Vec3(1, 0, 0);
            up = new Vec3(0, 0, 1);
        }

        Mix base = mix(kind, p);
        boolean concentrated = kind == Kind.PROJECTILE || kind == Kind.HEADSHOT || kind == Kind.SHOTGUN;
        double[] weight = { base.carry * (arcade ? 1.4 : 1), base.cast, base.burst * (arcade ? 1.5 : 1), base.back,
            base.drip * (arcade ? 0.55 : 1) };
        double sum = 0;
        for (int i = 0; i < weight.length; i++) {
            // Each non-zero share is scaled by exp(N(0,1) × 0.45); zero shares stay zero and skip
            // the draw, so the number of draws depends on the kind. Every row has a positive drip
            // share, so sum is positive.
            if (weight[i] > 0) weight[i] *= Math.exp(random.nextGaussian() * 0.45);
            sum += weight[i];
        }
        for (int i = 0; i < weight.length; i++) weight[i] /= sum;

        double speed = base.speed * Math.exp(random.nextGaussian() * 0.18) * (arcade ? 1.35 : 1);
        double spread = base.spread * (arcade ? 1.3 : 1);
        // yaw tilts the cast direction from side towards up; arc (0.5 to 1.2) and arcOffset (±0.2)
        // set the angular span the CAST drops sweep.
        double yaw = random.nextGaussian() * 0.35;
        Vec3 cast = side.scale(Math.cos(yaw)).add(up.scale(Math.sin(yaw)));
        double arc = 0.5 + random.nextDouble() * 0.7;
        double arcOffset = (random.nextDouble() - 0.5) * 0.4;
        // Example: power 0.5, nextInt 2, not arcade gives 9 + 4.5 + 2 = 15.5, rounded to 16;
        // arcade at power 1 with nextInt 4 gives 27, capped at 24. The next line caps it by
        // volume: 0.25 allows round(3 + 0.5 × 14) = 10.
        int count = (int) Math.round(clamp(9 + p * 9 + random.nextInt(5) + (arcade ? 5 : 0), 8, MAX_SAMPLES));
        // Small volumes emit fewer drops.
        count = (int) Math.min(count, Math.max(3, Math.round(3 + Math.sqrt(volume) * 14)));
        List<Ballistics.Drop> out = new ArrayList<>(count);
        float[] sizeWeights = new float[count];

        for (int index = 0; index < count; index++) {
            Source source = pick(random, weight);
            // Log-normal drop size; larger drops travel slower.
            double sizeWeight = Math.exp(random.nextGaussian() * 0.95)
                    * (source == Source.DRIP ? 2.6 : source == Source.BACK ? 0.45 : 1);
            // A size weight of 2.6 alone gives 2.6^-0.28 ≈ 0.77, so larger drops slow down; BACK
            // and DRIP ignore this factor but still consume its draws.
            double speedFactor = Math.min(2.0, Math.pow(sizeWeight, -0.28) * Math.exp(random.nextGaussian() * 0.22));
            Vec3 dir;
            double dropSpeed;
            float delay;
            switch (source) {
                case CARRY -> {
                    // Cone width runs from 0.4 to 1.4 times spread; the upward lift is added
                    // before the final normalization, so it tilts the drop rather than speeding it
                    // up.
                    dir = around(normal, spread * (0.4 + random.nextDouble()), side, up, random)
                            .add(0, concentrated ? 0 : 0.05 + random.nextDouble() * 0.08, 0);
                    dropSpeed = speed * speedFactor;
                    delay = (float) (random.nextDouble() * random.nextDouble() * 0.60);
                }
                case CAST -> {
                    // sweep places the drop along the arc: sweep 0 flies at 1.15 × speed with
                    // delay up to 0.3, sweep 1 at 0.80 × with delay 2.2 to 2.5, laying the cast
                    // out over time.
                    double sweep = random.nextDouble();
                    Vec3 splashCast = normal.scale(Math.cos((sweep - 0.5) * arc + arcOffset))
                            .add(cast.scale(Math.sin((sweep - 0.5) * arc + arcOffset) + 0.35));
                    dir = around(splashCast, 0.10, side, up, random).add(0, 0.04, 0);
                    dropSpeed = speed * (1.15 - 0.35 * sweep) * speedFactor;
                    delay = (float) (sweep * 2.2 + random.nextDouble() * 0.30);
                }
                case BURST -> {
                    double angle = random.nextDouble() * Math.PI * 2;
                    // The rim is a flattened ring in the side/up plane pushed forward by 0.25 to
                    // 0.75 along normal; a fall instead uses a world-space horizontal ring lifted
                    // 0.12 to 0.37.
                    Vec3 rim = side.scale(Math.cos(angle)).add(up.scale(Math.sin(angle) * 0.55 + 0.08));
                    dir = kind == Kind.FALL
                            ? new Vec3(Math.cos(angle), 0.12 + random.nextDouble() * 0.25, Math.sin(angle))
                            : rim.add(normal.scale(0.25 + random.nextDouble() * 0.50));
                    dir = around(unit(dir, normal), 0.18, side, up, random);
                    dropSpeed = speed * 0.75 * speedFactor;
                    delay = (float) (random.nextDouble() * random.nextDouble() * 0.80);
                }
                case BACK -> {
                    dir = around(normal.scale(-1).add(0, 0.12, 0), 0.55, side, up, random);
                    dropSpeed = speed * (0.18 + 0.15 * random.nextDouble());
                    delay = (float) (random.nextDouble() * 0.30);
                }
                default -> {
                    dir = normal.scale(0.4 + random.nextDouble() * 0.6)
                            .add(side.scale(random.nextGaussian() * 0.4)).add(0, -0.4 - random.nextDouble() * 0.5, 0);
                    // Drip speed is absolute, independent of kind, power and arcade mode.
                    dropSpeed = 0.025 + random.nextDouble() * 0.045;
                    // Drips fall slowly and late.
                    delay = (float) (0.8 + random.nextDouble() * 3.2);
                }
            }
            Vec3 velocity = unit(dir, normal).scale(clamp(dropSpeed, 0.012, 0.80));
            Ballistics.Drop sample = new Ballistics.Drop(centre.x, centre.y, centre.z,
                    velocity.x, velocity.y, velocity.z, 0f);
            sample.delay = Math.min(4.5f, delay);
            out.add(sample);
            sizeWeights[index] = (float) sizeWeight;
        }

        // Every size weight is positive, so total is too. Example: weights 1 and 3 with volume 0.8
        // give 0.2 and 0.6.
        float total = 0f;
        for (float value : sizeWeights) total += value;
        for (int i = 0; i < count; i++)
            out.get(i).volume = volume * sizeWeights[i] / total;
        conserve(out, volume);
        return out;
    }

    /**
     * Subtracts each share from one uniform value and returns the source that first drives it
     * negative, so zero shares are never chosen. Shares 0.3, 0, 0.2, 0.1, 0.4 with value 0.45 go
     * 0.15, 0.15, -0.05: BURST. DRIP covers shares summing just under 1 after rounding.
     */
    private static Source pick(Random random, double[] weight)
    {
        double value = random.nextDouble();
        for (int i = 0; i < weight.length; i++) {
            value -= weight[i];
            if (value < 0) return Source.values()[i];
        }
        return Source.DRIP;
    }

    /**
     * Returns a unit direction inside a cone around axis: local and other span the plane
     * perpendicular to axis, the tilt is a half-normal draw times 0.6 × spread, and the azimuth is
     * uniform.
     */
    private static Vec3 around(Vec3 axis, double spread, Vec3 side, Vec3 up, Random random)
    {
        axis = unit(axis, side.cross(up));
        Vec3 local = unit(side.subtract(axis.scale(side.dot(axis))),
                unit(axis.cross(new Vec3(0, 1, 0)), new Vec3(1, 0, 0)));
        Vec3 other = unit(axis.cross(local), up);
        double cone = Math.abs(random.nextGaussian()) * spread * 0.60;
        double azimuth = random.nextDouble() * Math.PI * 2;
        return axis.scale(Math.cos(cone)).add(local.scale(Math.sin(cone) * Math.cos(azimuth)))
                .add(other.scale(Math.sin(cone) * Math.sin(azimuth)));
    }

    /** Puts the rounding error on the largest drop so the volumes add up to the expected amount. */
    private static void conserve(List<Ballistics.Drop> drops, float expected)
    {
        if (drops.isEmpty()) return;
        double actual = 0;
        Ballistics.Drop largest = drops.get(0);
        for (Ballistics.Drop drop : drops) {
            actual += drop.volume;
            if (drop.volume > largest.volume) largest = drop;
        }
        float residual = (float) (expected - actual);
        // The remainder is applied only if the largest drop stays positive; otherwise the total is
        // left slightly off.
        if (largest.volume + residual > 0) largest.volume += residual;
    }
}
