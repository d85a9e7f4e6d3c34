/*
 * Turns blood pigments into block-light glow. level gives a fixed glow per pigment, and drop adds
 * 2 for flying drops. film averages a canvas's cells weighted by mass, caches the result per key
 * by canvas revision and scales magma glow by moisture. apply raises the block component of a
 * packed light value.
 */
package dev.elrerel.hematic.client;

import dev.elrerel.hematic.SurfaceKey;
import dev.elrerel.hematic.core.BloodCanvas;
import dev.elrerel.hematic.core.FluidPalette;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.LightTexture;

public final class BloodGlow {
    public static int level(int pigment) {
        return switch (FluidPalette.of(pigment)) {
            case MAGMA -> 12;
            case SCULK -> 7;
            case ENDER -> 6;
            default -> 0;
        };
    }

    public static int drop(int pigment) {
        int l = level(pigment);
        // For example, magma 12 becomes 14 and sculk 7 becomes 9, capped at 15.
        return l == 0 ? 0 : Math.min(15, l + 2);
    }

    /**
     * Mass-weighted fractions: magma is the magma share of the film, and faint is the other
     * pigments scaled by their glow relative to 12.
     */
    private record Cached(int revision, float magma, float faint) {
    }

    private static final Map<SurfaceKey, Cached> FILMS = new HashMap<>();

    public static int film(SurfaceKey key, BloodCanvas canvas, float moisture) {
        if (canvas == null) {
            return 0;
        }
        Cached cached = FILMS.get(key);
        // Recomputed only when the canvas revision changes.
        if (cached == null || cached.revision != canvas.revision) {
            float total = 0.0F;
            float magma = 0.0F;
            float faint = 0.0F;
            for (int i = 0; i < BloodCanvas.CELLS; i++) {
                float m = canvas.mass[i];
                if (m <= 0.0F) {
                    continue;
                }
                total += m;
                int pigment = canvas.pigments[i];
                if (pigment == FluidPalette.MAGMA.ordinal()) {
                    magma += m;
                } else {
                    // A sculk cell counts 7/12 of its mass and a non-glowing pigment counts
                    // nothing.
                    faint += m * level(pigment) / 12.0F;
                }
            }
            // Bounds the cache by wiping it entirely once it passes 4096 keys.
            if (FILMS.size() > 4096) {
                FILMS.clear();
            }
            cached = total <= 0.0F
                ? new Cached(canvas.revision, 0.0F, 0.0F)
                : new Cached(
                    canvas.revision,
                    Math.min(1.0F, magma / total * 1.6F),
                    Math.min(1.0F, faint / total * 1.6F)
                );
            FILMS.put(key, cached);
        }
        // Magma glow dims as the film dries: a dry all-magma film gives 12 * 0.22 = 2.64, which
        // rounds to 3, and a fully wet one gives 12; faint glow ignores moisture.
        float glow = Math.max(
            cached.magma * 12.0F * (0.22F + 0.78F * Math.max(0.0F, Math.min(1.0F, moisture))),
            cached.faint * 12.0F
        );
        return Math.round(glow);
    }

    public static int apply(int packed, int glow) {
        if (glow <= 0) {
            return packed;
        }
        // Only raises block light, capped at 15, and keeps sky light unchanged.
        return LightTexture.pack(Math.max(LightTexture.block(packed), Math.min(15, glow)), LightTexture.sky(packed));
    }

    private BloodGlow() {
    }
}
