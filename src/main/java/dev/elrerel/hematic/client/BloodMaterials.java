/*
 * Caches one dynamic coat texture per identity, layout, size and coverage mask, and repaints it
 * from CoatPattern only when its stain inputs change. Each material keeps a per-pixel strength and
 * threshold stencil made once from the pattern UUID, so later repaints only change how much of
 * that stencil is filled. Repaints are throttled to two per 16 ms across all materials. The cache
 * is trimmed back toward 96 entries by evicting textures that have gone unused, oldest first, and
 * clear releases everything, including the atlas and coverage masks.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.core.CoatPattern;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;

public final class BloodMaterials {
    /**
     * Owns a GPU texture registered with the texture manager; close releases it, and the cache
     * calls close before dropping an entry.
     */
    public static final class Material implements AutoCloseable {
        public DynamicTexture base;
        // Kept, so a refresh never re-rolls which part of the material each region reaches.
        public byte[] strength, threshold;
        public ResourceLocation baseId;
        /**
         * Hash of the inputs last painted; coat repaints whenever it differs.
         */
        public int version = -1;
        /**
         * Wall-clock milliseconds of the last coat call for this material, read by trim.
         */
        public long used;

        @SuppressWarnings("DataFlowIssue")
        Material(int size, String path) {
            base = new DynamicTexture(size, size, true);
            TextureManager tm = Minecraft.getInstance().getTextureManager();
            baseId = tm.register("hematic/" + path, base);
            base.upload();
            // Nearest filtering without mipmaps keeps the coat's texels sharp.
            base.setFilter(false, false);
        }

        @Override
        public void close() {
            TextureManager tm = Minecraft.getInstance().getTextureManager();
            tm.release(baseId);
        }
    }

    /**
     * The coverage mask takes part only through its array hash, so masks with equal contents map
     * to the same texture.
     */
    private record CoatKey(UUID entity, boolean humanoid, int size, int coverage) {
    }

    /**
     * Access order makes iteration run from least to most recently looked up, which trim relies
     * on; a computeIfAbsent hit counts as an access.
     */
    private static final Map<CoatKey, Material> COATS = new LinkedHashMap<>(32, 0.75f, true);

    /**
     * Above this many entries, trim evicts anything idle for 250 ms or more instead of waiting 2
     * seconds.
     */
    private static final int HARD_MAX = 512;

    /**
     * Uses the default 0.6 by 1.8 size and the key as both identity and pattern.
     */
    public static Material coat(UUID key, byte[] regions, boolean humanoid, byte[] coverage) {
        return coat(key, regions, humanoid, coverage, 0.6f, 1.8f);
    }

    public static Material coat(UUID key, byte[] regions, boolean humanoid, byte[] coverage, float width, float height) {
        return coat(key, key, regions, humanoid, coverage, width, height);
    }

    /**
     * The cached texture is keyed by {@code identity}, the stencil comes from {@code pattern}
     * and the masses come from {@code regions}.
     */
    public static Material coat(UUID identity, UUID pattern, byte[] regions, boolean humanoid, byte[] coverage,
                                float width, float height) {
        int size = CoatPattern.size(humanoid, width, height);
        boolean pixel = HematicConfig.STYLE.get() == HematicConfig.BloodStyle.PIXEL;
        // Folds the layout and style into the version hash, so switching to the pixel style (+101)
        // repaints a coat whose stains are unchanged.
        int hash = Arrays.hashCode(regions) + (humanoid ? 7 : 0) + (pixel ? 101 : 0);
        Material material = COATS.computeIfAbsent(
                new CoatKey(identity, humanoid, size, Arrays.hashCode(coverage)), k -> new Material(size, "coat"));
        // This is stamped even when a repaint is throttled, so a visible coat is not evicted.
        material.used = System.currentTimeMillis();
        if (material.version != hash) {
            long now = System.nanoTime();
            // Once more than 16,000,000 ns have passed since the window began, a new window starts
            // with zero uploads. A third repaint inside one window returns the old texture with
            // its old version, so a later call paints it.
            if (now - uploadWindow > 16_000_000) { uploadWindow = now; uploads = 0; }
            if (uploads >= 2) return material;
            uploads++;
            // The stencil is built only on a material's first paint and kept for its lifetime.
            if (material.strength == null) {
                material.strength = new byte[size * size];
                material.threshold = new byte[size * size];
                CoatPattern.stencil(pattern, size, material.strength, material.threshold);
            }
            for (int y = 0; y < size; y++)
                for (int x = 0; x < size; x++)
                    material.base.getPixels().setPixelRGBA(x, y,
                            CoatPattern.pixel(regions, humanoid, pixel, coverage, x, y, size, material.strength, material.threshold));
            material.base.upload();
            material.base.setFilter(false, false);
            material.version = hash;
        }
        // Trimming runs on every call, including calls where nothing was repainted.
        trim(COATS, 96);
        return material;
    }

    private static int zone(int x, int y) {
        if (y < 16) return 0;
        if (y >= 48) return x < 16 ? 5 : x < 32 ? 5 : 3;
        if (y < 32) return x < 16 ? 4 : x < 40 ? 1 : 2;
        return x < 16 ? 4 : x < 40 ? 1 : 2;
    }

    /**
     * Packs a colour with red in the lowest byte and alpha in the highest; for example, rgba(255,
     * 0, 0, 255) gives 0xFF0000FF.
     */
    public static int rgba(int r, int g, int b, int a) { return (a << 24) | (b << 16) | (g << 8) | r; }

    private static <K> void trim(Map<K, Material> map, int keep) {
        if (map.size() <= keep) return;
        // Recently used textures are kept; below the hard cap the grace period is longer.
        long now = System.currentTimeMillis();
        Iterator<Map.Entry<K, Material>> it = map.entrySet().iterator();
        while (map.size() > keep && it.hasNext()) {
            Map.Entry<K, Material> e = it.next();
            long idle = now - e.getValue().used;
            // Entries are visited oldest first, so the first recent one ends the walk. With 100
            // entries and the oldest idle for 1500 ms nothing is removed, but with 600 entries
            // that entry is closed and removed.
            if (idle < 250 || (idle < 2_000 && map.size() <= HARD_MAX)) break;
            e.getValue().close();
            it.remove();
        }
    }

    public static void remove(SurfaceKey key) { BloodAtlas.invalidate(key); }

    /**
     * Also frees every coat texture and empties the cache, so later coat calls build new
     * materials.
     */
    public static void clear() {
        BloodAtlas.clear();
        COATS.values().forEach(Material::close);
        COATS.clear();
        CoatMasks.clear();
    }

    private BloodMaterials() {
    }

    // At most two texture refreshes per 16 ms window.
    private static long uploadWindow;
    /**
     * Shared by every material, so the budget is global rather than per texture.
     */
    private static int uploads;
}
