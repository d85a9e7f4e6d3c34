/*
 * Spawns, moves and draws short-lived mist droplets from a drop burst, all kept in one shared
 * static list. spawn turns bursts of at least five drops into new drops thrown along randomised
 * copies of their sources' directions. tick moves them with drag and light gravity and removes
 * them once their lifetime runs out. render interpolates each drop and emits it through
 * LiquidMesh.bead, and clear empties the list.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.core.Ballistics;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.function.ToIntFunction;

import net.minecraft.world.phys.Vec3;

/**
 * Short-lived fine mist thrown off larger bursts, drawn with the liquid bead
 * renderer. The arcade style spawns more, faster and longer-lived droplets.
 */
public final class ImpactMist {
    private static final int MAX = 240;
    private static final List<Ballistics.Drop> MIST = new ArrayList<>();
    private static final Random RANDOM = new Random();

    public static void spawn(List<Ballistics.Drop> burst) {
        if (burst.size() < 5) return;
        var arcade = HematicConfig.SPATTER.get() == HematicConfig.SpatterStyle.ARCADE;
        // Also capped by the room left under 240: a 10-drop burst adds 20 drops normally, or 40 in
        // arcade style.
        int count = Math.min(MAX - MIST.size(), arcade ? Math.min(90, burst.size() * 4)
                : Math.min(40, burst.size() * 2));
        for (int i = 0; i < count; i++) {
            Ballistics.Drop source = burst.get(RANDOM.nextInt(burst.size()));
            var velocity = new Vec3(source.vx, source.vy, source.vz);
            double speed = velocity.length();
            // A motionless source gets a random direction biased upward.
            var rebound = speed < 0.0001
                    ? new Vec3(RANDOM.nextGaussian(), RANDOM.nextGaussian() + 0.5,
                    RANDOM.nextGaussian()).normalize()
                    : velocity.scale(1 / speed);
            rebound = rebound.add(RANDOM.nextGaussian() * 0.32, RANDOM.nextGaussian() * 0.32,
                    RANDOM.nextGaussian() * 0.32).normalize();
            // Speed is at least 0.06: a source moving at 0.2 launches at 0.28 to 0.54, times 1.45
            // in arcade style.
            double launch = Math.max(.06, speed) * (1.2 + RANDOM.nextDouble() * 1.3) + .04;
            if (arcade) launch *= 1.45;
            var mist = new Ballistics.Drop(source.x, source.y, source.z,
                    rebound.x * launch, rebound.y * launch, rebound.z * launch,
                    (float) (0.4 + RANDOM.nextDouble() * 0.6));
            mist.pigment = source.pigment;
            // link is the lifetime in ticks, 5 to 14 normally or 8 to 21 in arcade style.
            mist.link = (arcade ? 8 : 5) + RANDOM.nextInt(arcade ? 14 : 10);
            // Half the drops get a fractional delay, which hides them from render until the first
            // tick sets it to 0.
            mist.delay = RANDOM.nextBoolean() ? 0 : (float) (RANDOM.nextDouble() * RANDOM.nextDouble());
            MIST.add(mist);
        }
    }

    public static void tick() {
        Iterator<Ballistics.Drop> iterator = MIST.iterator();
        while (iterator.hasNext()) {
            var mist = iterator.next();
            if (mist.delay >= 1) {
                mist.delay -= 1;
                continue;
            }
            mist.delay = 0;
            // With link 5 a drop moves at ages 1 to 5 and is removed on its sixth tick.
            if (++mist.age > mist.link) {
                iterator.remove();
                continue;
            }
            mist.ox = mist.x;
            mist.oy = mist.y;
            mist.oz = mist.z;
            mist.x += mist.vx;
            mist.y += mist.vy;
            mist.z += mist.vz;
            mist.vx *= 0.74;
            mist.vz *= 0.74;
            mist.vy = mist.vy * 0.74 - 0.006;
        }
    }

    public static void render(float alpha, boolean pixel, Vec3 camera,
                              ToIntFunction<Vec3> light,
                              LiquidMesh.Sink sink) {
        for (var mist : MIST) {
            if (mist.delay > 0) continue;
            var center = new Vec3(mist.ox + (mist.x - mist.ox) * alpha,
                    mist.oy + (mist.y - mist.oy) * alpha,
                    mist.oz + (mist.z - mist.oz) * alpha);
            if (center.distanceToSqr(camera) > 48 * 48) continue;
            // Age 3, alpha 0.5 and link 5 give fade 1 − 3.5/6 ≈ 0.42; the bead radius shrinks with
            // its square root.
            float fade = 1 - (mist.age + alpha) / (mist.link + 1f);
            if (fade <= 0) continue;
            sink.pigment(mist.pigment);
            LiquidMesh.bead(mist, center, (float) (0.0045 * mist.volume * Math.sqrt(fade) + 0.0015),
                    pixel, camera, light.applyAsInt(center), sink);
        }
    }

    public static void clear() {
        MIST.clear();
    }

    private ImpactMist() {
    }
}
