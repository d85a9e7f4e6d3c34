/*
 * Packs one square tile per visible SurfaceKey into two dynamic textures: current holds the newest
 * field pixels and previous holds the state before the last redraw, so rendering can fade between
 * them using blend. Slots live in an access-ordered map and the least recently used one is evicted
 * once capacity is reached. invalidate and invalidateGeometry mark a key's 3x3 neighbourhood
 * dirty; prepare redraws dirty tiles, uploads both textures and restarts the fade. compatibleType
 * lazily builds a CPU-blended atlas and an optional gloss atlas, re-uploading tile by tile
 * whenever the quantised fade step changes. clear releases all textures and resets state, and
 * prepare recreates them when the configured film count changes.
 */
package dev.elrerel.hematic.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.elrerel.hematic.HematicConfig;
import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.core.CompatibleMaterial;
import dev.elrerel.hematic.core.SurfaceField;
import dev.elrerel.hematic.core.WetHighlights;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;

public final class BloodAtlas {
    // Atlas cell size in pixels, including a 2-pixel border on each side.
    private static final int CELL = 28;
    /**
     * index stays fixed for the slot's life; ready becomes true once its pixels have been written.
     */
    private static final class Slot { final int index; boolean ready; Slot(int index) { this.index = index; } }

    /**
     * Access order is true, so every get or put moves a key to the end and the first entry is the
     * least recently used; lookups in u, v and ready count as use too.
     */
    private static final LinkedHashMap<SurfaceKey, Slot> SLOTS = new LinkedHashMap<>(64, 0.75F, true);
    /**
     * FRESH keys have their history cell blanked so they don't fade from an evicted key's pixels;
     * GEOMETRY keys are written into previous as well, so they skip the fade; TRANSITION keys
     * await re-blending in compatibleType.
     */
    private static final Set<SurfaceKey> DIRTY = new HashSet<>();
    private static final Set<SurfaceKey> FRESH = new HashSet<>();
    private static final Set<SurfaceKey> GEOMETRY = new HashSet<>();
    private static DynamicTexture current;
    private static DynamicTexture previous;
    private static ResourceLocation currentId;
    private static ResourceLocation previousId;
    private static RenderType type;
    private static DynamicTexture compatible;
    private static DynamicTexture gloss;
    private static ResourceLocation compatibleId;
    private static ResourceLocation glossId;
    private static RenderType compatibleType;
    private static RenderType glossType;
    private static final Set<SurfaceKey> TRANSITION = new HashSet<>();
    private static int compatibleStep = -1;
    private static boolean compatiblePixel;
    private static int capacity;
    private static int grid;
    private static int side;
    private static double start = -100.0D;
    private static int duration = 4;

    public static double lastUploadMillis;
    public static int lastUpdated;
    public static long uploadCount;

    private static void create() {
        // For example, 200 films gives capacity 216, grid ceil(sqrt(216)) = 15 and a 420-pixel
        // square texture.
        capacity = Math.min(512, HematicConfig.RENDER_FILMS.get()) + 16;
        grid = (int) Math.ceil(Math.sqrt(capacity));
        side = grid * CELL;
        current = new DynamicTexture(side, side, true);
        previous = new DynamicTexture(side, side, true);
        TextureManager tm = Minecraft.getInstance().getTextureManager();
        currentId = tm.register("hematic/canvas_atlas", current);
        previousId = tm.register("hematic/canvas_history", previous);
        current.upload();
        previous.upload();
        current.setFilter(true, false);
        previous.setFilter(true, false);
    }

    public static void prepare(List<SurfaceKey> visible, double time) {
        // Runs on first use or after the film setting changes; clear drops every slot, so all
        // visible keys are assigned again.
        if (current == null || capacity != Math.min(512, HematicConfig.RENDER_FILMS.get()) + 16) {
            clear();
            create();
        }
        for (SurfaceKey key : visible) {
            if (SLOTS.get(key) == null) {
                // Below capacity, indices 0 to size-1 are taken, so size is the next free one; an
                // eviction reuses the freed index and keeps size at capacity.
                int index = SLOTS.size();
                if (index >= capacity) {
                    // Evict the least recently used slot and reuse its index.
                    Iterator<Map.Entry<SurfaceKey, Slot>> it = SLOTS.entrySet().iterator();
                    Map.Entry<SurfaceKey, Slot> old = it.next();
                    index = old.getValue().index;
                    DIRTY.remove(old.getKey());
                    FRESH.remove(old.getKey());
                    GEOMETRY.remove(old.getKey());
                    TRANSITION.remove(old.getKey());
                    it.remove();
                }
                SLOTS.put(key, new Slot(index));
                FRESH.add(key);
                DIRTY.add(key);
            }
        }
        // Because && binds tighter than ||, dirty tiles wait while a fade is still running unless
        // a geometry change is pending, and they are drawn once time - start reaches duration.
        if (DIRTY.isEmpty() || time - start < duration && GEOMETRY.isEmpty()) {
            return;
        }
        long timer = System.nanoTime();
        // Snapshotting before the overwrite makes the fade run from the last shown state to the
        // new one.
        previous.getPixels().copyFrom(current.getPixels());
        int changed = 0;
        for (SurfaceKey key : DIRTY) {
            Slot slot = SLOTS.get(key);
            if (slot == null) {
                continue;
            }
            // Row-major cell layout: index 17 with grid 15 is column 2, row 1, so ox = 56 and oy =
            // 28.
            int ox = slot.index % grid * CELL;
            int oy = slot.index / grid * CELL;
            if (FRESH.contains(key)) {
                previous.getPixels().fillRect(ox, oy, CELL, CELL, 0);
            }
            // The tile is built from neighbouring keys through key.neighbor, and the result is
            // read as a CELL by CELL row-major array.
            int[] pixels = SurfaceField.packedPixels(
                (u, v) -> ClientBlood.encoded(key.neighbor(u, v)),
                (u, v) -> ClientBlood.snow(key.neighbor(u, v))
            );
            boolean fixedGeometry = GEOMETRY.contains(key);
            for (int y = 0; y < CELL; y++) {
                for (int x = 0; x < CELL; x++) {
                    int pixel = pixels[x + y * CELL];
                    current.getPixels().setPixelRGBA(ox + x, oy + y, pixel);
                    if (fixedGeometry) {
                        previous.getPixels().setPixelRGBA(ox + x, oy + y, pixel);
                    }
                }
            }
            slot.ready = true;
            TRANSITION.add(key);
            changed++;
        }
        current.upload();
        previous.upload();
        current.setFilter(true, false);
        previous.setFilter(true, false);
        start = time;
        // Forces the next compatibleType call to re-blend, since the before and after pixels have
        // changed.
        compatibleStep = -1;
        // Re-read after each redraw; 0 makes blend return 1 at once, with no fade.
        duration = HematicConfig.SMOOTHING.get() ? 4 : 0;
        lastUpdated = changed;
        uploadCount += 2L;
        lastUploadMillis = (System.nanoTime() - timer) / 1_000_000.0D;
        DIRTY.clear();
        FRESH.clear();
        GEOMETRY.clear();
    }

    public static float blend(double time) {
        // For example, start 10, time 12 and duration 4 give 0.5.
        return duration == 0 ? 1.0F : (float) Math.clamp((time - start) / duration, 0.0D, 1.0D);
    }

    public static float u(SurfaceKey key, double u) {
        // Maps u from 0 to 1 onto the cell interior, pixels 2 to 26, skipping the border, then
        // scales by side; a key without a slot makes SLOTS.get return null, so callers check ready
        // first.
        return (float) ((SLOTS.get(key).index % grid * CELL + 2 + u * (CELL - 4)) / side);
    }

    public static float v(SurfaceKey key, double v) {
        return (float) ((SLOTS.get(key).index / grid * CELL + 2 + v * (CELL - 4)) / side);
    }

    public static boolean ready(SurfaceKey key) {
        Slot slot = SLOTS.get(key);
        return slot != null && slot.ready;
    }

    public static int grid() {
        return grid;
    }

    public static double memoryMiB() {
        // Current and previous take 4 bytes per pixel each; the compatible and gloss textures add
        // 4 each once created.
        return ((double) side * side * (8 + (compatible == null ? 0 : 4) + (gloss == null ? 0 : 4))) / 1_048_576.0D;
    }

    public static RenderType type() {
        if (type == null) {
            // Cached until clear resets it, so it always points at the current texture ids.
            type = BloodRenderTypes.field(currentId, previousId);
        }
        return type;
    }

    public static RenderType compatibleType(double time, boolean pixel) {
        if (compatible == null) {
            compatible = new DynamicTexture(side, side, true);
            compatibleId = Minecraft.getInstance().getTextureManager().register("hematic/compatible_atlas", compatible);
            compatible.upload();
            // A new texture starts empty, so every slotted key is queued for blending into it.
            TRANSITION.addAll(SLOTS.keySet());
            compatibleStep = -1;
        }
        if (HematicConfig.GLOSS.get() && gloss == null) {
            gloss = new DynamicTexture(side, side, true);
            glossId = Minecraft.getInstance().getTextureManager().register("hematic/wet_gloss", gloss);
            gloss.upload();
            TRANSITION.addAll(SLOTS.keySet());
            compatibleStep = -1;
        }
        // Switching pixel mode rebuilds the type and nulls glossType, so glossType rebuilds with
        // the matching mode.
        if (compatibleType == null || compatiblePixel != pixel) {
            compatibleType = BloodRenderTypes.compatible(compatibleId, pixel);
            compatiblePixel = pixel;
            glossType = null;
            TRANSITION.addAll(SLOTS.keySet());
            compatibleStep = -1;
        }
        // Quantises the fade to 0 to 255, for example 0.5 becomes 128; tiles are re-blended only
        // when this step changes.
        int step = Math.round(blend(time) * 255.0F);
        if (!TRANSITION.isEmpty() && compatibleStep != step) {
            compatible.bind();
            NativeImage image = compatible.getPixels();
            for (SurfaceKey key : TRANSITION) {
                Slot slot = SLOTS.get(key);
                if (slot == null || !slot.ready) {
                    continue;
                }
                int ox = slot.index % grid * CELL;
                int oy = slot.index / grid * CELL;
                // World coordinates along the two axes lying in the face plane, at 24 units per
                // block, match the 24-pixel interior (CELL - 4); subtracting 2 puts the first
                // interior pixel at the block's origin.
                long worldU = (key.face().getAxis() == Direction.Axis.X ? key.pos().getZ() : key.pos().getX()) * 24L;
                long worldV = (key.face().getAxis() == Direction.Axis.Y ? key.pos().getZ() : key.pos().getY()) * 24L;
                for (int y = oy; y < oy + CELL; y++) {
                    for (int x = ox; x < ox + CELL; x++) {
                        int before = previous.getPixels().getPixelRGBA(x, y);
                        int after = current.getPixels().getPixelRGBA(x, y);
                        image.setPixelRGBA(x, y, CompatibleMaterial.pixel(before, after, step, pixel));
                        if (gloss != null) {
                            gloss.getPixels().setPixelRGBA(
                                x,
                                y,
                                WetHighlights.mask(before, after, step, pixel, worldU + x - ox - 2L, worldV + y - oy - 2L)
                            );
                        }
                    }
                }
                compatible.bind();
                // Uploads only this cell's rectangle instead of the whole texture.
                image.upload(0, ox, oy, ox, oy, CELL, CELL, false, false);
                uploadCount++;
                if (gloss != null) {
                    gloss.bind();
                    gloss.getPixels().upload(0, ox, oy, ox, oy, CELL, CELL, false, false);
                    uploadCount++;
                }
            }
            compatibleStep = step;
            // At full blend the queue empties, including keys skipped as not ready, and later
            // calls do no work until keys are queued again.
            if (step == 255) {
                TRANSITION.clear();
            }
        }
        return compatibleType;
    }

    public static RenderType glossType() {
        // Stays null until compatibleType has created the gloss texture with the gloss option on.
        if (glossType == null && gloss != null) {
            glossType = BloodRenderTypes.gloss(glossId, compatiblePixel);
        }
        return glossType;
    }

    public static void invalidate(SurfaceKey key) {
        // Tiles read neighbouring keys' data, so a change at one key affects its 3x3
        // neighbourhood; only keys that hold a slot are marked.
        for (int v = -1; v <= 1; v++) {
            for (int u = -1; u <= 1; u++) {
                SurfaceKey neighbor = key.neighbor(u, v);
                if (SLOTS.containsKey(neighbor)) {
                    DIRTY.add(neighbor);
                }
            }
        }
    }

    /**
     * Marking geometry also writes the new pixels into previous, so a changed shape appears at
     * once instead of fading from the old one.
     */
    public static void invalidateGeometry(SurfaceKey key) {
        for (int v = -1; v <= 1; v++) {
            for (int u = -1; u <= 1; u++) {
                SurfaceKey neighbor = key.neighbor(u, v);
                if (SLOTS.containsKey(neighbor)) {
                    DIRTY.add(neighbor);
                    GEOMETRY.add(neighbor);
                }
            }
        }
    }

    public static void clear() {
        if (current != null) {
            TextureManager tm = Minecraft.getInstance().getTextureManager();
            tm.release(currentId);
            tm.release(previousId);
            if (compatible != null) {
                tm.release(compatibleId);
            }
            if (gloss != null) {
                tm.release(glossId);
            }
        }
        gloss = null;
        compatible = null;
        previous = null;
        current = null;
        glossType = null;
        compatibleType = null;
        type = null;
        SurfaceGloss.clear();
        compatibleStep = -1;
        SLOTS.clear();
        DIRTY.clear();
        FRESH.clear();
        GEOMETRY.clear();
        TRANSITION.clear();
        // Resetting start makes the first prepare after recreation skip the fade wait.
        start = -100.0D;
    }

    private BloodAtlas() {
    }
}
