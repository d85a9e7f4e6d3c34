/*
 * Caches, per blood surface, whether sunlight reaches it and the highlight patches built from its
 * faces. begin must run each frame before exposure: it drops both caches when the level changes,
 * allows four new shadow raycasts and returns the sun state. Both maps are access-ordered and
 * trimmed to 128 entries by dropping the least recently used key. invalidate forgets one surface,
 * and clear resets everything.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.SurfaceGeometry;
import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.core.SurfaceFrame;
import dev.elrerel.hematic.core.WetHighlights;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;

public final class SurfaceGloss {
    private record Probe(long tick, Vec3 direction, boolean clear) {
    }

    /**
     * Access order (the third constructor argument) puts the least recently used key first, which
     * is the key the trimming loops remove.
     */
    private static final Map<SurfaceKey, Probe> SHADOWS = new LinkedHashMap<>(128, .75F, true);
    private static final Map<SurfaceKey, List<WetHighlights.Patch>> PATCHES = new LinkedHashMap<>(128, .75F, true);
    private static ClientLevel level;
    /**
     * The number of raycasts still allowed until the next begin.
     */
    private static int probes;

    public static WetHighlights.Sun begin(ClientLevel current, float partial) {
        if (level != current) {
            clear();
            level = current;
        }
        probes = 4;
        return WetHighlights.sun(current.getSunAngle(partial), ShaderCompatibility.sunPathRotation(),
                current.getRainLevel(partial), current.getMoonBrightness(), current.dimensionType().hasSkyLight());
    }

    /**
     * Returns 1 when the sun reaches the surface and 0 otherwise. No sun, sky light below 7 or a
     * normal facing away gives 0 without a probe. A cached probe is reused while it is younger
     * than 12 game ticks and the sun direction's dot product with it stays at least .9998.
     * Otherwise a 64-block ray is cast from the surface centre, lifted .025 along the normal so it
     * starts off the surface.
     */
    public static double exposure(SurfaceKey key, WetHighlights.Sun sun, int packedLight, SurfaceFrame frame) {
        // Sky light sits in bits 20-23 of the packed light value.
        if (sun.strength() <= 0 || (packedLight >>> 20 & 15) < 7
                || frame.normal(key.normal()).dot(sun.direction()) <= 0) return 0;
        long tick = level.getGameTime();
        Probe probe = SHADOWS.get(key);
        if (probe == null || tick - probe.tick >= 12L
                || probe.direction.dot(sun.direction()) < .9998) {
            // Once the budget is spent, the surface reads as shaded and any stale probe stays
            // cached.
            if (probes == 0) return 0;
            probes--;
            Vec3 start = frame.point(key.point(.5, .5)).add(frame.normal(key.normal()).scale(.025));
            BlockHitResult hit = level.clip(new ClipContext(start, start.add(sun.direction()
                    .scale(64.0)), ClipContext.Block.COLLIDER,
                    ClipContext.Fluid.NONE, CollisionContext.empty()));
            // Only a ray that hits no block collider counts as clear; fluids are ignored.
            probe = new Probe(tick, sun.direction(), hit.getType() == HitResult.Type.MISS);
            SHADOWS.put(key, probe);
            while (SHADOWS.size() > 128) {
                Iterator<SurfaceKey> it = SHADOWS.keySet().iterator();
                it.next();
                it.remove();
            }
        }
        return probe.clear ? 1 : 0;
    }

    /**
     * Patch lists are built once per key from the face rectangles and kept until invalidate or
     * clear, so a change to a surface's faces needs invalidate.
     */
    public static List<WetHighlights.Patch> patches(SurfaceKey key) {
        List<SurfaceGeometry.Rect> faces = ClientBlood.faces(key);
        List<WetHighlights.Patch> result = PATCHES.get(key);
        if (result == null) {
            result = faces.stream().map(r -> new WetHighlights.Patch(key, r.u0(), r.v0(), r.u1(), r.v1())).toList();
            PATCHES.put(key, result);
        }
        while (PATCHES.size() > 128) {
            Iterator<SurfaceKey> it = PATCHES.keySet().iterator();
            it.next();
            it.remove();
        }
        return result;
    }

    public static void invalidate(SurfaceKey key) {
        PATCHES.remove(key);
        SHADOWS.remove(key);
    }

    public static void clear() {
        SHADOWS.clear();
        PATCHES.clear();
        level = null;
        // Zero probes means exposure cannot cast rays until begin runs again.
        probes = 0;
    }

    private SurfaceGloss() {
    }
}
